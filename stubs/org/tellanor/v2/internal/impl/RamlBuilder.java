/*
 * Stand-in for the RAML parser's builder (not served by any registry): builds the node tree of a
 * RAML file with SnakeYAML, with what the plug-in's validation needs.
 */
package org.tellanor.v2.internal.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tellanor.v2.api.loader.ResourceLoader;
import org.tellanor.v2.internal.impl.v10.nodes.LibraryLinkNode;
import org.tellanor.yagi.framework.nodes.ErrorNode;
import org.tellanor.yagi.framework.nodes.Node;
import org.tellanor.yagi.framework.nodes.Position;
import org.tellanor.yagi.framework.nodes.snakeyaml.SYIncludeNode;
import org.tellanor.yagi.framework.nodes.snakeyaml.SYNodeBuilder;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

/**
 * Builds a RAML file's tree. Included files and "uses:" libraries are fetched through the loader
 * by their path relative to the root file's folder (an absolute path counts from that folder) and
 * built in place, their nodes holding that relative path. Included YAML (.raml, .yaml, .yml) is
 * parsed; any other included file is kept as text. Error nodes mark YAML syntax errors, includes
 * and libraries the loader cannot fetch or that lead back to a file being built, and a root RAML
 * file without "title".
 */
public class RamlBuilder extends SYNodeBuilder
{
    private static final String ROOT_HEADER_REGEX = "[\\s]*#%RAML (0.8|1.0)[\\s]*";
    private static final String YAML_FILE_REGEX = "(?i).*\\.(raml|yaml|yml)";

    private ResourceLoader resourceLoader;
    private String rootPath;
    /**
     * The files being built, by their path relative to the root file's folder, so a file that
     * includes itself (directly or not) is reported rather than built forever.
     */
    private final Set<String> filesInProgress = new HashSet<String>();

    public Node build(Reader reader, ResourceLoader resourceLoader, String filePath)
    {
        this.resourceLoader = resourceLoader;
        this.rootPath = filePath;
        filesInProgress.clear();
        filesInProgress.add(new File(filePath).getName());
        return build(read(reader), filePath);
    }

    @Override
    protected Node convertDocument(String text, org.yaml.snakeyaml.nodes.Node document, String path)
    {
        Node node = document instanceof MappingNode ? convertTopLevel((MappingNode) document, path) : super.convertDocument(text, document, path);
        if (isRootRaml(text) && !hasKey(document, "title"))
        {
            node.addChild(new ErrorNode("Missing required field \"title\"", node.getStartPosition(), node.getStartPosition()));
        }
        return node;
    }

    /**
     * Like a plain mapping, except that the entries of "uses:" become library links.
     */
    private Node convertTopLevel(MappingNode mapping, String path)
    {
        Node node = new Node(position(mapping.getStartMark(), path), position(mapping.getEndMark(), path));
        for (NodeTuple tuple : mapping.getValue())
        {
            org.yaml.snakeyaml.nodes.Node value = tuple.getValueNode();
            boolean uses = isKey(tuple, "uses") && value instanceof MappingNode;
            node.addChild(convertPair(tuple, uses ? convertUses((MappingNode) value, path) : convert(value, path), path));
        }
        return node;
    }

    private Node convertUses(MappingNode uses, String path)
    {
        Node node = new Node(position(uses.getStartMark(), path), position(uses.getEndMark(), path));
        for (NodeTuple tuple : uses.getValue())
        {
            org.yaml.snakeyaml.nodes.Node value = tuple.getValueNode();
            node.addChild(convertPair(tuple, value instanceof ScalarNode ? libraryLink((ScalarNode) value, path) : convert(value, path), path));
        }
        return node;
    }

    private Node libraryLink(ScalarNode value, String path)
    {
        LibraryLinkNode link = new LibraryLinkNode(value.getValue(), position(value.getStartMark(), path), position(value.getEndMark(), path));
        String resourceName = resolve(path, value.getValue());
        if (filesInProgress.contains(resourceName))
        {
            link.addChild(new ErrorNode("Cyclic library use: " + value.getValue(), link.getStartPosition(), link.getEndPosition()));
            return link;
        }
        String text = fetch(resourceName);
        if (text == null)
        {
            link.addChild(new ErrorNode("Library cannot be found: " + value.getValue(), link.getStartPosition(), link.getEndPosition()));
            return link;
        }
        link.setRefNode(buildIncluded(text, resourceName));
        return link;
    }

    /**
     * The included file's tree, whose source is the include node; the include node itself, holding
     * an error, when the file cannot be fetched or is already being built.
     */
    @Override
    protected Node include(SYIncludeNode includeNode)
    {
        String resourceName = resolve(includeNode.getStartPosition().getPath(), includeNode.getIncludePath());
        if (filesInProgress.contains(resourceName))
        {
            includeNode.addChild(new ErrorNode("Cyclic include: " + includeNode.getIncludePath(), includeNode.getStartPosition(), includeNode.getEndPosition()));
            return includeNode;
        }
        String text = fetch(resourceName);
        if (text == null)
        {
            includeNode.addChild(new ErrorNode("Include cannot be found: " + includeNode.getIncludePath(), includeNode.getStartPosition(), includeNode.getEndPosition()));
            return includeNode;
        }
        Node included;
        if (resourceName.matches(YAML_FILE_REGEX))
        {
            included = buildIncluded(text, resourceName);
        }
        else
        {
            Position start = new Position(0, 0, resourceName);
            included = new Node(start, start);
        }
        included.setSource(includeNode);
        return included;
    }

    private Node buildIncluded(String text, String resourceName)
    {
        filesInProgress.add(resourceName);
        try
        {
            return build(text, resourceName);
        }
        finally
        {
            filesInProgress.remove(resourceName);
        }
    }

    /**
     * The path relative to the root file's folder of a file referenced from the file at
     * includingPath (the root file's path, or a path this method returned). A root given by its URL
     * (http:, file:) has its includes resolved against that URL, so they reach the loader as URLs.
     */
    private String resolve(String includingPath, String includePath)
    {
        if (rootPath.matches("[a-zA-Z][a-zA-Z0-9+.-]+:/.*"))
        {
            return URI.create(includePath.startsWith("/") ? rootPath : includingPath).resolve(includePath.replaceFirst("^/+", "")).toString();
        }
        String folder = includingPath.equals(rootPath) ? null : new File(includingPath).getParent();
        Path path = includePath.startsWith("/") || folder == null ? Paths.get(includePath.replaceFirst("^/+", "")) : Paths.get(folder, includePath);
        List<String> names = new ArrayList<String>();
        for (Path name : path.normalize())
        {
            names.add(name.toString());
        }
        return String.join("/", names);
    }

    /**
     * The resource's text read as UTF-8, or null when the loader cannot give it.
     */
    private String fetch(String resourceName)
    {
        InputStream stream = resourceLoader.fetchResource(resourceName);
        if (stream == null)
        {
            return null;
        }
        try (InputStream input = stream)
        {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Whether the first line that is not blank is a RAML 0.8 or 1.0 root header.
     */
    private static boolean isRootRaml(String text)
    {
        for (String line : text.split("\n"))
        {
            if (!line.matches("\\s*"))
            {
                return line.matches(ROOT_HEADER_REGEX);
            }
        }
        return false;
    }

    private static String read(Reader reader)
    {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        try
        {
            for (int count = reader.read(buffer); count != -1; count = reader.read(buffer))
            {
                text.append(buffer, 0, count);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return text.toString();
    }
}
