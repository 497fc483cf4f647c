package org.tellanor.editor;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * Outline of the keys of the document in a {@link RAMLEditor}; selecting one moves the editor's
 * caret to it.
 */
public class YAMLContentOutlinePage extends ContentOutlinePage
{
    /**
     * The root elements, read by {@link RAMLContentProvider}; null until the first update.
     */
    public List<YAMLUIElement> yamlUIElements;

    private final RAMLEditor editor;

    public YAMLContentOutlinePage(RAMLEditor editor)
    {
        this.editor = editor;
    }

    /**
     * A page that no page book has initialised (the quick outline uses one only to hold its
     * elements) creates no controls.
     */
    @Override
    public void createControl(Composite parent)
    {
        if (getSite() == null) {
            return;
        }
        super.createControl(parent);
        TreeViewer viewer = getTreeViewer();
        viewer.setContentProvider(new RAMLContentProvider(this));
        viewer.setLabelProvider(new RAMLStyledLabelProvider(editor.getColorManager()));
        viewer.setInput(editor.getEditorInput());
    }

    public void update(List<YAMLUIElement> elements)
    {
        yamlUIElements = elements;
        TreeViewer viewer = getTreeViewer();
        if (viewer != null && !viewer.getControl().isDisposed()) {
            viewer.refresh();
        }
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event)
    {
        super.selectionChanged(event);
        Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
        if (selected instanceof YAMLUIElement) {
            editor.selectAndReveal(((YAMLUIElement) selected).getPosition().getOffset(), 0);
        }
    }
}
