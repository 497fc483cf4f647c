/*
 * Stand-in for the YAML parsing framework's include node (not served by any registry): only the
 * members the plug-in and the other stand-ins use.
 */
package org.tellanor.yagi.framework.nodes.snakeyaml;

import org.tellanor.yagi.framework.nodes.Node;
import org.tellanor.yagi.framework.nodes.Position;

/**
 * An "!include path" value, placed where it is written. It is the source of the included content
 * that replaces it in the tree; when nothing can be included it stays in the tree itself.
 */
public class SYIncludeNode extends Node
{
    private final String includePath;

    public SYIncludeNode(String includePath, Position startPosition, Position endPosition)
    {
        super(startPosition, endPosition);
        this.includePath = includePath;
    }

    /**
     * The path as written after the tag, relative to the including file's folder.
     */
    public String getIncludePath()
    {
        return includePath;
    }
}
