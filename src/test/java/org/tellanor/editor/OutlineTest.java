/*
 * UI tests of the RAML editor's outline and quick outline, run inside a live workbench. Each test
 * creates a Java project holding a RAML file through the Workbench helper and opens it. It then
 * drives SWT widgets directly by setting selections and sending events, and checks the labels
 * shown and the editor's caret offset. The workbench is reset after each test so projects and
 * editors do not carry over. The helpers find the quick-outline popup by comparing shells before
 * and after its command, search controls depth-first, and flatten trees and element hierarchies
 * into strings for comparison.
 */
package org.tellanor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.After;
import org.junit.Test;
import org.tellanor.editor.tests.Workbench;

public class OutlineTest
{
    /**
     * Two get keys at different depths, one under a nested resource, so both the full nesting and
     * the collapsed top level can be checked.
     */
    private static final String API = "#%RAML 1.0\ntitle: Users\n/users:\n  get:\n    description: all\n  /{id}:\n    get:\n"
            + "      description: one\n";

    @After
    public void tearDown() throws Exception
    {
        // Runs after every test, failing ones included, so the next test starts with no leftover
        // projects or editors.
        Workbench.reset();
    }

    @Test
    public void outlineShowsTheNestedKeysAndSelectingOneMovesTheCaret() throws Exception
    {
        IProject project = Workbench.javaProject("outline");
        RAMLEditor editor = (RAMLEditor) Workbench.open(Workbench.file(project, "src/api.raml", API));
        Workbench.page().showView(IPageLayout.ID_OUTLINE);
        YAMLContentOutlinePage outline = (YAMLContentOutlinePage) editor.getAdapter(IContentOutlinePage.class);
        Tree tree = (Tree) outline.getControl();
        // The outline is filled asynchronously after opening, so the test waits instead of reading
        // the tree at once.
        Workbench.waitUntil("the outline is filled", () -> tree.getItemCount() > 0);

        // The element model holds the full nesting, while the tree lists only top-level items
        // because none is expanded.
        assertEquals("title /users[get[description] /{id}[get[description]]]", describe(outline.yamlUIElements, null));
        assertEquals("[title, /users]", labels(tree.getItems()).toString());
        tree.setSelection(tree.getItem(1));
        // Setting a selection in code fires no event, so the selection listener is triggered by
        // hand.
        tree.notifyListeners(SWT.Selection, new Event());
        assertEquals(API.indexOf("/users"), caret(editor));
    }

    @Test
    public void quickOutlineFiltersAndGoesToTheChosenKey() throws Exception
    {
        IProject project = Workbench.javaProject("quick");
        RAMLEditor editor = (RAMLEditor) Workbench.open(Workbench.file(project, "src/api.raml", API));
        Shell popup = runQuickOutline();
        Text filter = find(popup, Text.class);
        Tree tree = find(popup, Tree.class);
        // Only /users starts expanded: its children get and /{id} follow it, but the get under
        // /{id} is not listed.
        assertEquals("[title, /users, get, /{id}]", labels(tree.getItems()).toString());

        filter.setText("us");
        // The filter "us" leaves only /users, and its children are no longer listed.
        assertEquals("[/users]", labels(tree.getItems()).toString());
        tree.setSelection(tree.getItem(0));
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        // Enter in the filter field opens the selected key and closes the popup.
        filter.notifyListeners(SWT.KeyDown, enter);
        assertTrue(popup.isDisposed());
        assertEquals(API.indexOf("/users"), caret(editor));
    }

    @Test
    public void quickOutlineOpensNothingOverOtherEditors() throws Exception
    {
        IProject project = Workbench.javaProject("other");
        Workbench.open(Workbench.file(project, "notes.txt", "/users:\n  get:\n"), "org.eclipse.ui.DefaultTextEditor");
        // No new shell shows that the command opens nothing for a plain text editor.
        assertEquals(null, runQuickOutline());
    }

    /**
     * Runs the quick outline command and returns the shell it opened, or null.
     */
    private static Shell runQuickOutline() throws Exception
    {
        // Shells that already exist, so the one the command opens can be told apart.
        List<Shell> before = Arrays.asList(Display.getCurrent().getShells());
        PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.tellanor.commands.quickOutline", null);
        Workbench.processEvents();
        for (Shell shell : Display.getCurrent().getShells())
        {
            // The visibility check skips shells that were created but not shown.
            if (!before.contains(shell) && shell.isVisible())
            {
                return shell;
            }
        }
        return null;
    }

    private static <T extends Control> T find(Composite parent, Class<T> type)
    {
        for (Control child : parent.getChildren())
        {
            if (type.isInstance(child))
            {
                return type.cast(child);
            }
            // Depth-first search: the first match in child order wins, descending into composites
            // before moving to the next sibling.
            T found = child instanceof Composite ? find((Composite) child, type) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * The labels of the items and of the expanded items below them.
     */
    private static List<String> labels(TreeItem[] items)
    {
        List<String> labels = new ArrayList<String>();
        for (TreeItem item : items)
        {
            labels.add(item.getText());
            if (item.getExpanded())
            {
                labels.addAll(labels(item.getItems()));
            }
        }
        return labels;
    }

    private static String describe(List<YAMLUIElement> elements, YAMLUIElement parent)
    {
        StringBuilder text = new StringBuilder();
        for (YAMLUIElement element : elements)
        {
            // Also checks that each element's parent link points at the element it is listed
            // under.
            assertSame(parent, element.parent);
            // Siblings are separated by spaces and children are bracketed, for example
            // "get[description]".
            text.append(text.length() == 0 ? "" : " ").append(element.getName());
            if (!element.children.isEmpty())
            {
                text.append('[').append(describe(element.children, element)).append(']');
            }
        }
        return text.toString();
    }

    private static int caret(IEditorPart editor)
    {
        // The caret is read as the offset of the editor's current text selection.
        return ((ITextSelection) editor.getSite().getSelectionProvider().getSelection()).getOffset();
    }
}
