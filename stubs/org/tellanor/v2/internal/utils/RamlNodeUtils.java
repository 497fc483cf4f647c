/*
 * Stand-in for the RAML parser's node utilities (not served by any registry): only the member the
 * plug-in calls.
 */
package org.tellanor.v2.internal.utils;

import java.util.ArrayList;
import java.util.List;

import org.tellanor.yagi.framework.nodes.ErrorNode;
import org.tellanor.yagi.framework.nodes.Node;

public class RamlNodeUtils
{
    /**
     * Every error node of the tree in document order, the given node first when it is one.
     */
    public static List<ErrorNode> getErrors(Node node)
    {
        List<ErrorNode> errors = new ArrayList<ErrorNode>();
        if (node instanceof ErrorNode)
        {
            errors.add((ErrorNode) node);
        }
        errors.addAll(node.findDescendantsWith(ErrorNode.class));
        return errors;
    }
}
