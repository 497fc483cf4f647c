package org.tellanor.editor;

import org.eclipse.jface.text.Position;
import org.yaml.snakeyaml.nodes.Node;

/**
 * A YAML node of a RAML document together with the document range it replaces and its text.
 */
public class RAMLDocumentNode
{
    private final Node node;
    private final Position position;
    private final String nodeContent;

    public RAMLDocumentNode(Node node, Position position, String nodeContent)
    {
        this.node = node;
        this.position = position;
        this.nodeContent = nodeContent;
    }

    public Node getNode()
    {
        return node;
    }

    public Position getPosition()
    {
        return position;
    }

    public String getNodeContent()
    {
        return nodeContent;
    }
}
