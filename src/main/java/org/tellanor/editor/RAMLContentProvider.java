/*
 * Feeds the outline tree by following each YAMLUIElement's children list and parent field. Root
 * elements come from the outline page's shared yamlUIElements list, read afresh on every
 * getElements call, so refreshing the viewer shows whatever list the page holds at that time.
 * Objects of any other type report no children and no parent.
 */
package org.tellanor.editor;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class RAMLContentProvider implements ITreeContentProvider
{
    private final YAMLContentOutlinePage yamlContentOutlinePage;

    public RAMLContentProvider(YAMLContentOutlinePage yamlContentOutlinePage)
    {
        this.yamlContentOutlinePage = yamlContentOutlinePage;
    }

    @Override
    public Object[] getChildren(Object element)
    {
        if (element instanceof YAMLUIElement) {
            return ((YAMLUIElement) element).children.toArray();
        }
        // Only YAMLUIElement nodes are expected here; hasChildren returns false for other objects,
        // so the viewer does not ask for their children.
        return null;
    }

    @Override
    public Object getParent(Object element)
    {
        if (element instanceof YAMLUIElement) {
            return ((YAMLUIElement) element).parent;
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element)
    {
        if (element instanceof YAMLUIElement) {
            return ((YAMLUIElement) element).children.size() != 0;
        }
        return false;
    }

    @Override
    public Object[] getElements(Object inputElement)
    {
        // The list is null until the outline page fills it, and then there are no roots (viewers
        // reject null).
        if (yamlContentOutlinePage.yamlUIElements != null) {
            return yamlContentOutlinePage.yamlUIElements.toArray();
        }
        return new Object[0];
    }

    @Override
    public void dispose()
    {

    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        // Input changes are only logged, since roots are always taken from the outline page rather
        // than from the viewer's input.
        RAMLLog.logger.fine("Input to the Outline view was changed.");
    }

}
