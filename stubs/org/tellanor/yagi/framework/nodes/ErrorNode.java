/*
 * Stand-in for the YAML parsing framework's error node (not served by any registry): only the
 * members the plug-in and the other stand-ins use.
 */
package org.tellanor.yagi.framework.nodes;

/**
 * A node standing for something wrong in the parsed text, placed where the problem is.
 */
public class ErrorNode extends Node
{
    private final String errorMessage;

    public ErrorNode(String errorMessage, Position startPosition, Position endPosition)
    {
        super(startPosition, endPosition);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
