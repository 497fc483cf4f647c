package org.tellanor.editor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.tellanor.editor.util.FileUtils;
import org.tellanor.editor.util.Pair;
import org.tellanor.editor.util.UiUtils;
import org.tellanor.editor.validation.ValidationService;
import org.yaml.snakeyaml.DumperOptions.FlowStyle;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

/**
 * Reconciles a RAML editor with its whole document on every pass: composes the YAML, keeps a
 * position for the root and every key's value under {@link #YAML_ELEMENT_CATEGORY}, builds the
 * outline elements, marks the problems, and hands the result to the editor's folding and outline.
 */
public class RAMLReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension
{
    public static final String YAML_ELEMENT_CATEGORY = "_____YAML_Element";

    private RAMLEditor editor;
    private IDocument document;
    private List<YAMLUIElement> currentUIElements = new ArrayList<YAMLUIElement>();
    private final ValidationService validationService = new ValidationService();

    public void setEditor(RAMLEditor editor)
    {
        this.editor = editor;
    }

    public RAMLEditor getEditor()
    {
        return editor;
    }

    @Override
    public void setDocument(IDocument document)
    {
        this.document = document;
    }

    @Override
    public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion)
    {
        reconcileDocument();
    }

    @Override
    public void reconcile(IRegion partition)
    {
        reconcileDocument();
    }

    @Override
    public void setProgressMonitor(IProgressMonitor monitor)
    {
    }

    @Override
    public void initialReconcile()
    {
        reconcileDocument();
    }

    /**
     * The root elements of the last document that composed without a YAML error.
     */
    public List<YAMLUIElement> getCurrentUIElements()
    {
        return currentUIElements;
    }

    private void reconcileDocument()
    {
        String text = document.get();
        Node root;
        try {
            root = new Yaml().compose(new StringReader(text));
        } catch (YAMLException e) {
            // The outline, folding and positions of the last good document stay.
            RAMLLog.logger.fine("Document is not valid YAML: " + e.getMessage());
            markErrors();
            return;
        }

        ElementCollector collector = new ElementCollector(text);
        final List<YAMLUIElement> elements = new ArrayList<YAMLUIElement>();
        if (root != null) {
            collector.visited.add(root);
            collector.collect(root, null, elements);
        }
        final List<Position> positions = collector.positions;
        // The root's range too (not folded), so that the caret on a root key's line selects that
        // key's value for extraction, as on any other key's line (UiUtils).
        List<Position> elementPositions = new ArrayList<Position>(positions);
        if (root != null) {
            int start = collector.offset(collector.startMark(root));
            elementPositions.add(new Position(start, collector.offset(root.getEndMark()) - start));
        }
        updateDocumentPositions(elementPositions);
        currentUIElements = elements;

        markErrors();

        final RAMLEditor ramlEditor = getEditor();
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run()
            {
                ramlEditor.updateFoldingStructure(positions);
                ramlEditor.updateOutline(elements);
            }
        });
    }

    /**
     * Replaces the document's element positions; the first pass also registers an updater that
     * moves them along with later edits.
     */
    private void updateDocumentPositions(List<Position> positions)
    {
        try {
            if (document.containsPositionCategory(YAML_ELEMENT_CATEGORY)) {
                document.removePositionCategory(YAML_ELEMENT_CATEGORY);
            } else {
                document.addPositionUpdater(new DefaultPositionUpdater(YAML_ELEMENT_CATEGORY));
            }
            document.addPositionCategory(YAML_ELEMENT_CATEGORY);
            for (Position position : positions) {
                document.addPosition(YAML_ELEMENT_CATEGORY, position);
            }
        } catch (BadPositionCategoryException e) {
            RAMLLog.logException(e);
        } catch (BadLocationException e) {
            // The document changed since it was read; the next pass sets the positions again.
            RAMLLog.logException(e);
        }
    }

    /**
     * Validates every RAML file in the project's source folders; open files are validated from
     * their editor documents.
     */
    public void markErrors()
    {
        IEditorInput editorInput = getEditor().getEditorInput();

        // Markers need a workspace IFile, so input without one gets no validation.
        if (!(editorInput instanceof IFileEditorInput)) {
            RAMLLog.logWarning("Marking errors not supported for files outside of a project.");
            return;
        }
        IFile file = ((IFileEditorInput) editorInput).getFile();

        try {
            List<IFile> rootRamlFiles = new ArrayList<IFile>();
            List<IFile> notRootRamlFiles = new ArrayList<IFile>();
            for (IResource sourceFolder : FileUtils.INSTANCE.getProjectSourceDirectories(file.getProject())) {
                Pair<List<IFile>, List<IFile>> ramlFiles = FileUtils.INSTANCE.retrieveAllRootAndExtensionRamlFiles(sourceFolder);
                rootRamlFiles.addAll(ramlFiles.getLeft());
                notRootRamlFiles.addAll(ramlFiles.getRight());
            }

            // The open editors are read in the UI thread; reconciling runs in a thread of its own.
            final Map<IFile, IDocument> openedRamlFiles = new HashMap<IFile, IDocument>();
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run()
                {
                    openedRamlFiles.putAll(UiUtils.getOpenRamlFiles());
                }
            });
            rootRamlFiles.removeAll(openedRamlFiles.keySet());
            validationService.validate(openedRamlFiles, rootRamlFiles, notRootRamlFiles);
        } catch (CoreException e) {
            RAMLLog.logException(e, "Could not validate files");
        }
    }

    /**
     * Walks the composed nodes of one pass, collecting an element for every key and the position
     * of every key's value.
     */
    private static class ElementCollector
    {
        private final String text;
        // SnakeYAML counts code points, the document counts chars; they differ only when the text
        // holds characters outside the Basic Multilingual Plane.
        private final boolean countsDiffer;
        private final List<Position> positions = new ArrayList<Position>();
        // An alias is the very node of its anchor, so a node seen before is not walked again.
        private final Set<Node> visited = Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>());

        ElementCollector(String text)
        {
            this.text = text;
            this.countsDiffer = text.codePointCount(0, text.length()) != text.length();
        }

        /**
         * Adds to siblings an element for each key of a mapping, or of the mappings in a sequence.
         */
        void collect(Node node, YAMLUIElement parent, List<YAMLUIElement> siblings)
        {
            if (node instanceof SequenceNode) {
                for (Node item : ((SequenceNode) node).getValue()) {
                    if (visited.add(item)) {
                        collect(item, parent, siblings);
                    }
                }
            } else if (node instanceof MappingNode) {
                for (NodeTuple tuple : ((MappingNode) node).getValue()) {
                    if (!(tuple.getKeyNode() instanceof ScalarNode)) {
                        continue;
                    }
                    ScalarNode key = (ScalarNode) tuple.getKeyNode();
                    Node value = tuple.getValueNode();
                    int start = offset(key.getStartMark());
                    // An alias value sits at its anchor, elsewhere in the document, so such an
                    // element covers its key only.
                    int end = offset(key.getEndMark());
                    boolean firstVisit = visited.add(value);
                    if (firstVisit) {
                        int valueStart = offset(startMark(value));
                        end = offset(value.getEndMark());
                        positions.add(new Position(valueStart, end - valueStart));
                    }
                    YAMLUIElement element = new YAMLUIElement(key.getValue(), new Position(start, end - start), parent);
                    siblings.add(element);
                    if (firstVisit) {
                        collect(value, element, element.children);
                    }
                }
            }
        }

        /**
         * A block mapping starts at its first key, after any anchor or tag on the line above.
         */
        private Mark startMark(Node node)
        {
            if (node instanceof MappingNode && ((MappingNode) node).getFlowStyle() == FlowStyle.BLOCK
                    && !((MappingNode) node).getValue().isEmpty()) {
                return ((MappingNode) node).getValue().get(0).getKeyNode().getStartMark();
            }
            return node.getStartMark();
        }

        private int offset(Mark mark)
        {
            return countsDiffer ? text.offsetByCodePoints(0, mark.getIndex()) : mark.getIndex();
        }
    }
}
