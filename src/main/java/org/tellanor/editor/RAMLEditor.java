/*
 * Builds the RAML editor on a projection viewer. The source configuration is set during editor
 * initialisation, and projection support is installed once the controls exist. Afterwards the
 * reconciler pushes value positions and outline elements in through updateFoldingStructure and
 * updateOutline. Folding compares the new expandable regions with the existing projection
 * annotations and changes only the difference. The outline page is created on the first adapter
 * request and seeded with the last elements received.
 */
package org.tellanor.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.tellanor.editor.util.UiUtils;

/**
 * Text editor for RAML files, with colouring, content assist, folding of the multi-line YAML
 * elements and an outline of the keys.
 */
public class RAMLEditor extends TextEditor
{
    // initializeEditor runs inside the super constructor, before these fields are initialised,
    // so it must not use them.
    private final ColorManager colorManager = new ColorManager();
    /**
     * Null until createPartControl installs projection support; updateFoldingStructure does
     * nothing while it is null.
     */
    private ProjectionAnnotationModel annotationModel;
    private YAMLContentOutlinePage outlinePage;
    /**
     * The last elements handed over by the reconciler, kept so that an outline page created later
     * starts filled.
     */
    private List<YAMLUIElement> uiElements = new ArrayList<YAMLUIElement>();

    @Override
    protected void initializeEditor()
    {
        super.initializeEditor();
        // The context of the quick outline key binding, a child of the text editor scope.
        setKeyBindingScopes(new String[] { "org.tellanor.editor.scope" });
        initializeSourceConfig(new RAMLSourceViewerConfiguration());
    }

    protected void initializeSourceConfig(SourceViewerConfiguration configuration)
    {
        // The RAML configuration needs the editor back to build content assist, hyperlinks and the
        // reconciler; any other configuration is set as it is.
        if (configuration instanceof RAMLSourceViewerConfiguration) {
            ((RAMLSourceViewerConfiguration) configuration).setEditor(this);
        }
        setSourceViewerConfiguration(configuration);
    }

    @Override
    protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
    {
        // Must be a ProjectionViewer, because createPartControl casts the source viewer to one to
        // install folding.
        ISourceViewer viewer = new ProjectionViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
        // Ensures the decoration support is created for the viewer.
        getSourceViewerDecorationSupport(viewer);
        return viewer;
    }

    @Override
    public void createPartControl(Composite parent)
    {
        super.createPartControl(parent);
        ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();
        ProjectionSupport projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
        projectionSupport.install();
        // TOGGLE switches projection mode on, after which the viewer's projection annotation model
        // exists and can be read on the next line.
        viewer.doOperation(ProjectionViewer.TOGGLE);
        annotationModel = viewer.getProjectionAnnotationModel();
    }

    /**
     * Folds the multi-line elements among the given value positions. Regions that stay keep
     * their annotation, so what the user collapsed stays collapsed.
     */
    public void updateFoldingStructure(List<Position> positions)
    {
        if (annotationModel == null || getSourceViewer() == null) {
            return;
        }
        // Positions that a later edit removed are marked deleted by the document's position
        // updater and are dropped before regions are computed.
        List<Position> livePositions = new ArrayList<Position>();
        for (Position position : positions) {
            if (!position.isDeleted()) {
                livePositions.add(position);
            }
        }
        Set<Position> regions;
        try {
            // A set, so each region already covered by an annotation can be struck off by offset
            // and length; whatever remains after the loop is new.
            regions = new HashSet<Position>(UiUtils.INSTANCE.retrieveExpandableElements(getSourceViewer().getDocument(), livePositions));
        } catch (BadLocationException e) {
            RAMLLog.logException(e);
            return;
        }

        List<Annotation> deletions = new ArrayList<Annotation>();
        Iterator<Annotation> annotations = annotationModel.getAnnotationIterator();
        while (annotations.hasNext()) {
            Annotation annotation = annotations.next();
            // Example: regions (10,40) and (60,20) with annotations at (10,40) and (90,5); the
            // first annotation is kept and its region struck off, the second is deleted, and
            // (60,20) is left to add.
            if (!regions.remove(annotationModel.getPosition(annotation))) {
                deletions.add(annotation);
            }
        }
        Map<Annotation, Position> additions = new HashMap<Annotation, Position>();
        for (Position region : regions) {
            // A copy, as the document positions are already updated under their own category.
            additions.put(new ProjectionAnnotation(), new Position(region.getOffset(), region.getLength()));
        }
        // A single call applies the deletions and additions together.
        annotationModel.modifyAnnotations(deletions.toArray(new Annotation[deletions.size()]), additions, null);
    }

    public void updateOutline(List<YAMLUIElement> elements)
    {
        // Stored even when no page exists, so that getAdapter can seed a page created later.
        uiElements = elements;
        if (outlinePage != null) {
            outlinePage.update(elements);
        }
    }

    @Override
    public <T> T getAdapter(Class<T> required)
    {
        if (IContentOutlinePage.class.equals(required)) {
            if (outlinePage == null) {
                outlinePage = new YAMLContentOutlinePage(this);
                outlinePage.update(uiElements);
            }
            // Every later request returns this same page.
            return required.cast(outlinePage);
        }
        return super.getAdapter(required);
    }

    public ColorManager getColorManager()
    {
        return colorManager;
    }

    @Override
    public void dispose()
    {
        // Releases the colours the outline labels created through this manager before the editor
        // itself is disposed.
        colorManager.dispose();
        super.dispose();
    }
}
