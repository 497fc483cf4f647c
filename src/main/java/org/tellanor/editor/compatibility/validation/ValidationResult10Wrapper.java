package org.tellanor.editor.compatibility.validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.tellanor.v2.internal.impl.v10.nodes.LibraryLinkNode;
import org.tellanor.yagi.framework.nodes.ErrorNode;
import org.tellanor.yagi.framework.nodes.Node;
import org.tellanor.yagi.framework.nodes.snakeyaml.SYIncludeNode;

/**
 * The validation result of one error node of a parsed tree. An included file's tree has the
 * include node as its source, and a library's tree is the ref node of its link; walking up from
 * the error across these gives the chain of include sites.
 */
public class ValidationResult10Wrapper implements ValidationResultWrapper {

    private final ErrorNode errorNode;

    public ValidationResult10Wrapper(ErrorNode errorNode) {
        this.errorNode = errorNode;
    }

    @Override
    public boolean isInclude() {
        return includedRoot(errorNode) != null;
    }

    @Override
    public String getMessage() {
        return errorNode.getErrorMessage();
    }

    @Override
    public ErrorInfoWrapper getErrorInfo() {
        // For an error inside an include, this is its place in that included file, named by
        // includeName.
        return errorInfo(errorNode, includedRoot(errorNode));
    }

    @Override
    public Iterator<ErrorInfoWrapper> validationIterator() {
        List<ErrorInfoWrapper> errorInfos = new ArrayList<ErrorInfoWrapper>();
        // Example: an error in b.raml, which a.raml includes, which the root includes, gives three
        // entries. They are the error in b.raml, the include site in a.raml, and the include site
        // in the root with the empty name.
        Node place = errorNode;
        Node includedRoot = includedRoot(errorNode);
        errorInfos.add(errorInfo(place, includedRoot));
        while (includedRoot != null) {
            // The site is in the file that holds the included tree's parent.
            place = includeSite(includedRoot);
            // Nodes above the included root belong to the file that included it.
            includedRoot = includedRoot(includedRoot.getParent());
            errorInfos.add(errorInfo(place, includedRoot));
        }
        return errorInfos.iterator();
    }

    /**
     * The root of the included file or library that the node sits in, or null in the root file.
     */
    private static Node includedRoot(Node node) {
        // Starts at the node itself, so an error on an included root counts as inside that
        // include.
        for (Node current = node; current != null; current = current.getParent()) {
            if (includeSite(current) != null) {
                return current;
            }
        }
        return null;
    }

    /**
     * The include node or library link that brought the node in, when the node is the root of an
     * included file or library.
     */
    private static Node includeSite(Node node) {
        if (node.getSource() instanceof SYIncludeNode) {
            return node.getSource();
        }
        // Only the link's ref node starts a library tree. Other children of a link node stay in
        // the linking file.
        if (node.getParent() instanceof LibraryLinkNode && ((LibraryLinkNode) node.getParent()).getRefNode() == node) {
            return node.getParent();
        }
        return null;
    }

    /**
     * The included root's nodes hold the file's path relative to the root file's folder.
     */
    private static ErrorInfoWrapper errorInfo(Node place, Node includedRoot) {
        // The root file keeps the empty name. Any other file is named by the path in its included
        // root's start position.
        String includeName = includedRoot == null ? "" : includedRoot.getStartPosition().getPath();
        return new ErrorInfoWrapper(includeName, place.getStartPosition().getLine() + 1, place.getEndPosition().getLine() + 1,
                place.getStartPosition().getColumn(), place.getEndPosition().getColumn(), IMarker.SEVERITY_ERROR);
    }
}
