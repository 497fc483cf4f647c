/*
 * Stand-in for the RAML parser's library link node (not served by any registry): only the members
 * the plug-in and the other stand-ins use.
 */
package org.tellanor.v2.internal.impl.v10.nodes;

import org.tellanor.yagi.framework.nodes.Node;
import org.tellanor.yagi.framework.nodes.Position;

/**
 * A "uses:" entry's value: the library path as written and the library's parsed tree.
 */
public class LibraryLinkNode extends Node
{
    private final String refName;
    private Node refNode;

    public LibraryLinkNode(String refName, Position startPosition, Position endPosition)
    {
        super(startPosition, endPosition);
        this.refName = refName;
    }

    /**
     * The library path as written, relative to the folder of the file that uses it.
     */
    public String getRefName()
    {
        return refName;
    }

    /**
     * The library's tree, or null when the library could not be fetched.
     */
    public Node getRefNode()
    {
        return refNode;
    }

    /**
     * Also makes the library's tree this node's child, so searches of the tree reach into it.
     */
    public void setRefNode(Node refNode)
    {
        this.refNode = refNode;
        addChild(refNode);
    }
}
