/*
 * Stand-in for the YAML parsing framework's node position (not served by any registry): only the
 * members the plug-in and the other stand-ins use.
 */
package org.tellanor.yagi.framework.nodes;

/**
 * A place in a parsed file: 0-based line and column, and the path of the file.
 */
public class Position
{
    private final int line;
    private final int column;
    private final String path;

    public Position(int line, int column, String path)
    {
        this.line = line;
        this.column = column;
        this.path = path;
    }

    /**
     * 0-based line.
     */
    public int getLine()
    {
        return line;
    }

    /**
     * 0-based column.
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * The path of the file this position is in, as the builder was given it.
     */
    public String getPath()
    {
        return path;
    }
}
