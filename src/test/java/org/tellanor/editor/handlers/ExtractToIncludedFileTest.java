/*
 * Tests the command that moves the YAML value at the caret into a new file and replaces it with an
 * include, along with the node lookup and the file-name wizard behind it. Each test opens api.raml
 * and waits for the reconciler to store element positions before looking up nodes. The wizard is
 * driven by SWT timers and widget searches: finishWizardWith answers the dialog the command opens,
 * while the last test opens the wizard itself without blocking. Failures inside the timer are kept
 * in dialogError for the test to assert.
 */
package org.tellanor.editor.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;
import org.tellanor.editor.RAMLDocumentNode;
import org.tellanor.editor.RAMLReconcilingStrategy;
import org.tellanor.editor.tests.Workbench;
import org.tellanor.editor.util.UiUtils;
import org.tellanor.editor.wizard.CreateNewIncludedFileWizard;

public class ExtractToIncludedFileTest
{
    /**
     * A mapping value of two keys, indented two spaces under types.
     */
    private static final String TYPES = "types:\n  User:\n    type: object\n  Group:\n    type: string\n";
    private static final String API = "#%RAML 1.0\ntitle: Users\n" + TYPES + "description: long text\n/users:\n  get:\n";

    private IProject project;
    private IDocument document;
    /**
     * Written by the timer callback when filling in the wizard fails; null means it went through.
     */
    private Throwable dialogError;

    @After
    public void tearDown() throws Exception
    {
        Workbench.reset();
    }

    @Test
    public void extractsTheValueOfTheCaretsKeyToTheNamedFile() throws Exception
    {
        ITextEditor editor = openApi();
        // The caret is two characters into the types key, so the node found is the value of that
        // key.
        editor.selectAndReveal(API.indexOf("types") + 2, 0);
        // Set up before the command runs, so the timer can fill in the wizard while the command's
        // call has not yet returned.
        finishWizardWith("types.raml");

        PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.tellanor.commands.extractToFile", null);

        assertNull(dialogError);
        try (InputStream contents = project.getFile("src/types.raml").getContents())
        {
            // The extracted file holds the value with its two-space indent removed.
            assertEquals("User:\n  type: object\nGroup:\n  type: string\n", IOUtils.toString(contents, StandardCharsets.UTF_8));
        }
        // Only the types block changes: its value becomes an include of the new file on the key's
        // line.
        assertEquals(API.replace(TYPES, "types: !include types.raml\n"), document.get());
    }

    @Test
    public void nodeToReplaceIsTheScalarAtTheCaretOrTheValueOfTheKeyOnItsLine() throws Exception
    {
        openApi();

        // A caret inside a scalar value selects that scalar.
        RAMLDocumentNode scalar = UiUtils.INSTANCE.retrieveNodeToReplaceFromSelection(document, new TextSelection(API.indexOf("long"), 0));
        assertEquals("long text", document.get(scalar.getPosition().getOffset(), scalar.getPosition().getLength()));

        // A mapping: the value of the key on the caret's line, from the line break after the key.
        RAMLDocumentNode mapping = UiUtils.INSTANCE.retrieveNodeToReplaceFromSelection(document, new TextSelection(API.indexOf("User:"), 0));
        assertEquals("\n    type: object", document.get(mapping.getPosition().getOffset(), mapping.getPosition().getLength()));
        // The node's content has the four-space indent removed and ends with a line break, unlike
        // its position.
        assertEquals("type: object\n", mapping.getNodeContent());

        // Offset 0 is on the header line, where there is no node to replace.
        assertNull(UiUtils.INSTANCE.retrieveNodeToReplaceFromSelection(document, new TextSelection(0, 0)));

        // The last scalar, with no line break after it, ends where the mappings around it end.
        document.set(API + "  post:\n    description: add");
        // Waits for a position starting at length - 3, the first character of add, so the lookup
        // sees the new text.
        Workbench.waitUntil("the reconciler keeps the new positions",
                () -> document.containsPositionCategory(RAMLReconcilingStrategy.YAML_ELEMENT_CATEGORY) && Arrays.stream(document
                        .getPositions(RAMLReconcilingStrategy.YAML_ELEMENT_CATEGORY)).anyMatch(p -> p.getOffset() == document.getLength() - 3));
        // The caret is on the d, the last character of the document.
        RAMLDocumentNode last = UiUtils.INSTANCE.retrieveNodeToReplaceFromSelection(document, new TextSelection(document.getLength() - 1, 0));
        assertEquals("add", document.get(last.getPosition().getOffset(), last.getPosition().getLength()));
    }

    @Test
    public void wizardRejectsAnEmptyOrExistingName() throws Exception
    {
        openApi();
        Workbench.file(project, "src/old.raml", "a: b\n");
        RAMLDocumentNode node = UiUtils.INSTANCE.retrieveNodeToReplaceFromSelection(document, new TextSelection(API.indexOf("long"), 0));
        // The wizard is given the document, the node and the src folder's workspace path as the
        // place for the new file.
        WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(),
                new CreateNewIncludedFileWizard(document, node, project.getFolder("src").getFullPath()));
        // Opening without blocking lets the test type into the dialog and read its state on the
        // same thread.
        dialog.setBlockOnOpen(false);
        dialog.open();
        try
        {
            Text name = find(dialog.getShell(), Text.class, null);
            Button finish = find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL);
            name.setText("new.raml");
            // A new name in src enables Finish.
            assertTrue(finish.isEnabled());
            name.setText(" ");
            // A blank name disables Finish and shows an error.
            assertFalse(finish.isEnabled());
            assertNotNull(dialog.getCurrentPage().getErrorMessage());
            name.setText("old.raml");
            assertFalse(finish.isEnabled());
            // A name already in src is rejected, and the message names the file.
            assertTrue(dialog.getCurrentPage().getErrorMessage(), dialog.getCurrentPage().getErrorMessage().contains("old.raml"));
        }
        finally
        {
            // Closed in finally, so a failed assertion does not leave the dialog open.
            dialog.close();
        }
        // Closing the wizard without Finish leaves the document as it was.
        assertEquals(API, document.get());
    }

    private ITextEditor openApi() throws Exception
    {
        project = Workbench.javaProject("extract");
        IFile file = Workbench.file(project, "src/api.raml", API);
        ITextEditor editor = (ITextEditor) Workbench.open(file);
        document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        // Node lookups in these tests run only after at least one element position is stored in
        // this category.
        Workbench.waitUntil("the reconciler keeps the element positions",
                () -> document.containsPositionCategory(RAMLReconcilingStrategy.YAML_ELEMENT_CATEGORY)
                        && document.getPositions(RAMLReconcilingStrategy.YAML_ELEMENT_CATEGORY).length > 0);
        return editor;
    }

    /**
     * Once the wizard dialog is open, types the file name and presses Finish; closes the dialog
     * when that fails, keeping the error, and when it has not opened within ten seconds.
     */
    private void finishWizardWith(final String fileName)
    {
        final Display display = Display.getCurrent();
        // Ten-second deadline for the dialog to appear.
        final long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms; each run schedules itself again until a wizard shell is active or
        // the deadline passes.
        display.timerExec(100, new Runnable()
        {
            @Override
            public void run()
            {
                Shell shell = display.getActiveShell();
                // A JFace window stores itself as its shell's data, which is how the wizard's
                // shell is told apart from other shells.
                if (shell == null || !(shell.getData() instanceof WizardDialog))
                {
                    if (System.currentTimeMillis() < end)
                    {
                        display.timerExec(100, this);
                    }
                    return;
                }
                try
                {
                    find(shell, Text.class, null).setText(fileName);
                    // Fires the Finish button's selection listeners, as a click would.
                    find(shell, Button.class, IDialogConstants.FINISH_LABEL).notifyListeners(SWT.Selection, null);
                }
                catch (Throwable e)
                {
                    // Keeps the error for the test and closes the dialog so it does not stay open.
                    dialogError = e;
                    ((WizardDialog) shell.getData()).close();
                }
            }
        });
    }

    /**
     * The first enabled control of the type (an editable one for Text) with the label, if given.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type, String label)
    {
        for (Control child : parent.getChildren())
        {
            // With no label, any control of the type that is not read-only matches. With a label,
            // the child is cast to Button and its text compared, so labels work only for buttons.
            if (type.isInstance(child) && (label == null ? (child.getStyle() & SWT.READ_ONLY) == 0
                    : label.equals(((Button) child).getText())))
            {
                return type.cast(child);
            }
            // Searches depth-first and returns the first match in child order.
            if (child instanceof Composite)
            {
                T found = find((Composite) child, type, label);
                if (found != null)
                {
                    return found;
                }
            }
        }
        // No matching control under this parent.
        return null;
    }
}
