/*
 * Stand-in for the YAML parsing framework's node (not served by any registry): only the members
 * the plug-in and the other stand-ins use.
 */
package org.tellanor.yagi.framework.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a parsed YAML tree: children, parent, the node it was made from (its source) and where
 * it starts and ends.
 */
public class Node
{
    private final Position startPosition;
    private final Position endPosition;
    private final List<Node> children = new ArrayList<Node>();
    private Node parent;
    private Node source;

    public Node(Position startPosition, Position endPosition)
    {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public Position getStartPosition()
    {
        return startPosition;
    }

    public Position getEndPosition()
    {
        return endPosition;
    }

    public List<Node> getChildren()
    {
        return Collections.unmodifiableList(children);
    }

    public void addChild(Node child)
    {
        child.parent = this;
        children.add(child);
    }

    public Node getParent()
    {
        return parent;
    }

    /**
     * The node this one was made from, such as the include that brought in an included file's
     * content; null for a node read directly from the text.
     */
    public Node getSource()
    {
        return source;
    }

    public void setSource(Node source)
    {
        this.source = source;
    }

    /**
     * All descendants of the given type, depth first in document order; this node itself is not
     * included.
     */
    public <T extends Node> List<T> findDescendantsWith(Class<T> type)
    {
        List<T> result = new ArrayList<T>();
        for (Node child : children)
        {
            if (type.isInstance(child))
            {
                result.add(type.cast(child));
            }
            result.addAll(child.findDescendantsWith(type));
        }
        return result;
    }
}
