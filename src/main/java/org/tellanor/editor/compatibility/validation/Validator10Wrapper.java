/*
 * Parses a RAML 1.0 file's text with RamlBuilder and turns each error node of the resulting tree
 * into a ValidationResult10Wrapper. It also walks the same tree to collect the normalized paths of
 * every include and library reference. validateAndDetectIncludes gets both results from one parse,
 * while validate and detectIncludes each parse again and keep one half. Include paths resolve
 * against the directory of filePath, plus the directories of enclosing includes, so nested
 * includes resolve relative to the file that holds them.
 */
package org.tellanor.editor.compatibility.validation;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.tellanor.editor.Activator;
import org.tellanor.editor.util.Pair;
import org.tellanor.v2.api.loader.ResourceLoader;
import org.tellanor.v2.internal.impl.RamlBuilder;
import org.tellanor.v2.internal.impl.v10.nodes.LibraryLinkNode;
import org.tellanor.v2.internal.utils.RamlNodeUtils;
import org.tellanor.yagi.framework.nodes.ErrorNode;
import org.tellanor.yagi.framework.nodes.Node;
import org.tellanor.yagi.framework.nodes.snakeyaml.SYIncludeNode;

public class Validator10Wrapper implements ValidatorWrapper {
    /**
     * Path of the parsed file; its parent directory anchors every computed include path.
     */
    private final String filePath;
    private final ResourceLoader resourceLoader;
    private final String fileContent;

    public Validator10Wrapper(String filePath, String fileContent, ResourceLoader resourceLoader) {
        this.filePath = filePath;
        this.fileContent = fileContent;
        this.resourceLoader = resourceLoader;
    }

    @Override
    public Pair<List<ValidationResultWrapper>, Set<String>> validateAndDetectIncludes() {
        Node raml = new RamlBuilder().build(new StringReader(fileContent), resourceLoader, filePath);

        List<ValidationResultWrapper> validationResults = validateRaml(raml);
        Set<String> includeNodePaths = findIncludeNodes(raml);

        return Pair.of(validationResults, includeNodePaths);
    }

    private List<ValidationResultWrapper> validateRaml(Node raml) {
        // Each error node becomes one result, in the order getErrors returns them; an error-free
        // tree gives an empty list.
        List<ErrorNode> errors = RamlNodeUtils.getErrors(raml);
        return FluentIterable.from(errors).transform(new Function<ErrorNode, ValidationResultWrapper>() {
            @Override
            public ValidationResultWrapper apply(ErrorNode errorNode) {
                return new ValidationResult10Wrapper(errorNode);
            }
        }).toList();
    }

    public List<ValidationResultWrapper> validate() {
        return validateAndDetectIncludes().getLeft();
    }

    public Set<String> detectIncludes() {
        try {
            // Parse or traversal failures here are logged to the plug-in log and reported as an
            // empty set, whereas validate lets them propagate.
            return validateAndDetectIncludes().getRight();
        } catch (Exception e) {
            Activator.getDefault().getLog()
                    .log(new Status(Status.ERROR, "org.tellanor.editor", "Error while detecting includes from file '" + filePath + "'", e));
            return Collections.emptySet();
        }
    }

    private Set<String> findIncludeNodes(Node raml) {
        Set<String> includePaths = new HashSet<String>();
        // The walk starts with an empty relative path, so top-level includes resolve directly
        // against the file's own directory.
        findIncludeNodes("", includePaths, Arrays.asList(raml));

        return includePaths;
    }

    /**
     * browse node structure recursively in order to find {@link SYIncludeNode} and {@link LibraryLinkNode}
     *
     * @param pathRelativeToRoot current path to use to build relative path to the include node file
     * @param includePaths the set of includes paths to complete
     * @param currents nodes to browse
     */
    private void findIncludeNodes(String pathRelativeToRoot, Set<String> includePaths, List<Node> currents) {
        String rootPath = new File(filePath).getParent();
        for (Node current : currents) {
            // Copied for each node so directories picked up from one sibling's includes do not
            // leak into the next sibling.
            String pathRelativeToRootCurrent = pathRelativeToRoot;
            // iterate through source chain, assuming there are includes possible there as well
            for (Node possibleInclude = current; possibleInclude != null; possibleInclude = possibleInclude.getSource()) {
                String includePath = null;
                if (possibleInclude instanceof SYIncludeNode) {
                    includePath = ((SYIncludeNode) possibleInclude).getIncludePath();
                } else if (possibleInclude instanceof LibraryLinkNode) {
                    includePath = ((LibraryLinkNode) possibleInclude).getRefName();
                }
                if (includePath != null) {
                    // The include itself resolves against the incoming relative path; only its
                    // children see the directory added below. E.g. for file /p/api.raml, an
                    // include of types/a.raml records /p/types/a.raml, and an include of b.raml
                    // inside it then records /p/types/b.raml.
                    includePaths.add(computeIncludePath(rootPath, pathRelativeToRoot, includePath));
                    String parent = new File(includePath).getParent();
                    if (parent != null) {
                        // Each include along the source chain appends its own directory, in chain
                        // order.
                        pathRelativeToRootCurrent += pathRelativeToRootCurrent.isEmpty() ? parent : File.separator + parent;
                    }
                }
            }
            findIncludeNodes(pathRelativeToRootCurrent, includePaths, getChildren(current));
        }
    }

    private List<Node> getChildren(Node node) {
        // A library link is followed into the referenced library's content; an unresolved
        // reference yields no children.
        if (node instanceof LibraryLinkNode) {
            node = ((LibraryLinkNode) node).getRefNode();
        }
        return (node == null) ? Collections.<Node> emptyList() : node.getChildren();
    }

    private String computeIncludePath(String rootPath, String pathRelativeToRoot, String includePath) {
        String path;
        // A path starting at the filesystem root is still anchored at the file's directory:
        // /types/a.raml under /p becomes /p/types/a.raml.
        if (new File(includePath).isAbsolute()) {
            path = rootPath + includePath;
        } else {
            String pathRelativePart;
            // An empty relative path adds no separator, so root and include are not joined by a
            // doubled separator.
            if (pathRelativeToRoot.isEmpty()) {
                pathRelativePart = "";
            } else {
                pathRelativePart = File.separator + pathRelativeToRoot;
            }
            path = rootPath + pathRelativePart + File.separator +includePath;
        }

        // Normalized, so "types/../a.raml" compares equal to the file's own location.
        return new File(path).toPath().normalize().toString();
    }
}
