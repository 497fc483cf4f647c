/*
 * Stand-in for the YAML parsing framework's SnakeYAML bridge (not served by any registry): what
 * the parser stand-ins share to turn YAML text into nodes.
 */
package org.tellanor.yagi.framework.nodes.snakeyaml;

import java.io.StringReader;

import org.tellanor.yagi.framework.nodes.ErrorNode;
import org.tellanor.yagi.framework.nodes.Node;
import org.tellanor.yagi.framework.nodes.Position;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

/**
 * Builds the node tree of one YAML text from the tree SnakeYAML composes: a mapping holds one node
 * per key and value pair (with the key and the value as children), a sequence holds its items, and
 * an "!include" scalar becomes an {@link SYIncludeNode}. A syntax error gives an {@link ErrorNode}
 * in place of the whole document.
 */
public class SYNodeBuilder
{
    public static final String INCLUDE_TAG = "!include";

    /**
     * @param path the path of the file the text comes from, kept in every node's positions
     */
    public Node build(String text, String path)
    {
        org.yaml.snakeyaml.nodes.Node document;
        try
        {
            document = new Yaml(new LoaderOptions()).compose(new StringReader(text));
        }
        catch (MarkedYAMLException e)
        {
            Mark mark = e.getProblemMark() != null ? e.getProblemMark() : e.getContextMark();
            Position position = mark != null ? position(mark, path) : new Position(0, 0, path);
            String message = e.getContext() != null ? e.getContext() + " " + e.getProblem() : e.getProblem();
            return new ErrorNode(message, position, position);
        }
        catch (YAMLException e)
        {
            Position position = new Position(0, 0, path);
            return new ErrorNode(e.getMessage(), position, position);
        }
        return convertDocument(text, document, path);
    }

    /**
     * The tree of a document that composed without syntax errors; an empty document (null) gives a
     * node without children.
     */
    protected Node convertDocument(String text, org.yaml.snakeyaml.nodes.Node document, String path)
    {
        if (document == null)
        {
            Position start = new Position(0, 0, path);
            return new Node(start, start);
        }
        return convert(document, path);
    }

    protected Node convert(org.yaml.snakeyaml.nodes.Node yamlNode, String path)
    {
        Position start = position(yamlNode.getStartMark(), path);
        Position end = position(yamlNode.getEndMark(), path);
        if (yamlNode instanceof ScalarNode && INCLUDE_TAG.equals(yamlNode.getTag().getValue()))
        {
            return include(new SYIncludeNode(((ScalarNode) yamlNode).getValue(), start, end));
        }
        Node node = new Node(start, end);
        if (yamlNode instanceof MappingNode)
        {
            for (NodeTuple tuple : ((MappingNode) yamlNode).getValue())
            {
                node.addChild(convertPair(tuple, convert(tuple.getValueNode(), path), path));
            }
        }
        else if (yamlNode instanceof SequenceNode)
        {
            for (org.yaml.snakeyaml.nodes.Node item : ((SequenceNode) yamlNode).getValue())
            {
                node.addChild(convert(item, path));
            }
        }
        return node;
    }

    /**
     * The node of one key and value pair, with the converted key and the given value as children.
     */
    protected Node convertPair(NodeTuple tuple, Node value, String path)
    {
        Node pair = new Node(position(tuple.getKeyNode().getStartMark(), path), position(tuple.getValueNode().getEndMark(), path));
        pair.addChild(convert(tuple.getKeyNode(), path));
        pair.addChild(value);
        return pair;
    }

    /**
     * The node that stands for an "!include" value; plain YAML keeps the include node itself.
     */
    protected Node include(SYIncludeNode includeNode)
    {
        return includeNode;
    }

    protected static Position position(Mark mark, String path)
    {
        return new Position(mark.getLine(), mark.getColumn(), path);
    }

    /**
     * Whether the document is a mapping with the given scalar key.
     */
    protected static boolean hasKey(org.yaml.snakeyaml.nodes.Node document, String key)
    {
        if (document instanceof MappingNode)
        {
            for (NodeTuple tuple : ((MappingNode) document).getValue())
            {
                if (isKey(tuple, key))
                {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean isKey(NodeTuple tuple, String key)
    {
        return tuple.getKeyNode() instanceof ScalarNode && key.equals(((ScalarNode) tuple.getKeyNode()).getValue());
    }
}
