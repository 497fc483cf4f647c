/*
 * Wraps a Node and forwards every Node method unchanged to the wrapped subject, then adds two
 * lookups that return an Optional. Calls go straight to the subject, so tree edits made through
 * the wrapper change the subject's tree. Parents, children, sources and copies come back as the
 * subject's own unwrapped nodes. Only tryGet wraps what it finds.
 */
package org.tellanor.editor.compatibility.model;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;

import org.tellanor.v2.internal.impl.commons.nodes.ResourceNode;
import org.tellanor.yagi.framework.nodes.Node;
import org.tellanor.yagi.framework.nodes.NodeAnnotation;
import org.tellanor.yagi.framework.nodes.NodeType;
import org.tellanor.yagi.framework.nodes.Position;

public class NodeWrapper implements Node {
    /**
     * The wrapped node. Every Node method reads or changes this object, and the wrapper keeps no
     * other state.
     */
    private final Node subject;

    public NodeWrapper(Node subject)
    {
        this.subject = subject;
    }

    public Node getSubject()
    {
        return subject;
    }

    /**
     * Runs the selector through the subject's get. A null result becomes absent; any other node is
     * wrapped in a new NodeWrapper, so repeated calls give separate wrappers around the same node.
     */
    public Optional<NodeWrapper> tryGet(String selector)
    {
        return Optional.fromNullable(get(selector)).transform(new Function<Node, NodeWrapper>()
        {
            @Override
            public NodeWrapper apply(Node input)
            {
                return new NodeWrapper(input);
            }
        });
    }

    /**
     * Starts at the subject's parent, so the subject itself is never returned, even when it is a
     * ResourceNode. The loop climbs parent links and returns the nearest ResourceNode ancestor, or
     * absent once a node with no parent is reached.
     */
    public Optional<ResourceNode> tryGetParentResource()
    {
        Node current = getParent();

        while (current != null)
        {
            if (current instanceof ResourceNode)
            {
                return Optional.of((ResourceNode) current);
            }

            current = current.getParent();
        }

        return Optional.absent();
    }

    @Override
    public String toString()
    {
        return subject.toString();
    }

    @Override
    public Position getStartPosition()
    {
        return subject.getStartPosition();
    }

    @Override
    public Position getEndPosition()
    {
        return subject.getEndPosition();
    }

    @Override
    public Node getRootNode()
    {
        return subject.getRootNode();
    }

    @Override
    public Node getParent()
    {
        return subject.getParent();
    }

    @Override
    public List<Node> getChildren()
    {
        return subject.getChildren();
    }

    @Override
    public void addChild(Node node)
    {
        subject.addChild(node);
    }

    @Override
    public void setParent(Node parent)
    {
        subject.setParent(parent);
    }

    @Override
    public void setSource(Node source)
    {
        subject.setSource(source);
    }

    @Override
    public <T extends Node> List<T> findDescendantsWith(Class<T> nodeType)
    {
        return subject.findDescendantsWith(nodeType);
    }

    @Override
    public Node getSource()
    {
        return subject.getSource();
    }

    @Override
    public Node get(String selector)
    {
        return subject.get(selector);
    }

    @Override
    public void replaceWith(Node newNode)
    {
        subject.replaceWith(newNode);
    }

    @Override
    public void setChild(int idx, Node newNode)
    {
        subject.setChild(idx, newNode);
    }

    @Override
    public void addChild(int idx, Node newNode)
    {
        subject.addChild(idx, newNode);
    }

    @Override
    public void removeChild(Node node)
    {
        subject.removeChild(node);
    }

    @Override
    public void removeChildren()
    {
        subject.removeChildren();
    }

    /**
     * The copy is returned as the subject produced it, without a wrapper, so it lacks tryGet and
     * tryGetParentResource.
     */
    @Override
    public Node copy()
    {
        return subject.copy();
    }

    @Override
    public NodeType getType()
    {
        return subject.getType();
    }

    @Override
    public <T extends Node> T findAncestorWith(Class<T> nodeType)
    {
        return subject.findAncestorWith(nodeType);
    }

    @Override
    public void annotate(NodeAnnotation annotation)
    {
        subject.annotate(annotation);
    }

    @Override
    public Collection<NodeAnnotation> annotations()
    {
        return subject.annotations();
    }

    @Override
    public void replaceTree(Node node)
    {
        subject.replaceTree(node);
    }

    @Override
    public void setContextNode(Node node)
    {
        subject.setContextNode(node);
    }
}
