/*
 * Stand-in for the policy grammar's builder (not served by any registry): builds the node tree of
 * a policy definition with SnakeYAML, with what the plug-in's validation needs.
 */
package org.mule.policies.grammar;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.tellanor.yagi.framework.nodes.ErrorNode;
import org.tellanor.yagi.framework.nodes.Node;
import org.tellanor.yagi.framework.nodes.snakeyaml.SYNodeBuilder;

/**
 * Builds a policy definition's tree; error nodes mark YAML syntax errors and a missing "id" or
 * "name".
 */
public class PoliciesBuilder extends SYNodeBuilder
{
    private static final List<String> REQUIRED_FIELDS = Arrays.asList("id", "name");

    public Node build(String content)
    {
        return build(content, "");
    }

    public Node build(File file) throws IOException
    {
        return build(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), file.getPath());
    }

    @Override
    protected Node convertDocument(String text, org.yaml.snakeyaml.nodes.Node document, String path)
    {
        Node node = super.convertDocument(text, document, path);
        for (String field : REQUIRED_FIELDS)
        {
            if (!hasKey(document, field))
            {
                node.addChild(new ErrorNode("Missing required field \"" + field + "\"", node.getStartPosition(), node.getStartPosition()));
            }
        }
        return node;
    }
}
