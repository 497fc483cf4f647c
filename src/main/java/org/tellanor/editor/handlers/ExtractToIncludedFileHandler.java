/*
 * Enables and runs the command that moves a selected part of a RAML document into a new included
 * file. isEnabled does most of the work: it reads the active editor's text selection, checks that
 * it lies within one of the document's YAML element positions, and asks UiUtils for the node to
 * replace. It stores the page, document and node in fields. execute uses that stored state, so it
 * needs a prior isEnabled call that returned true; it opens CreateNewIncludedFileWizard with the
 * document, the node and the workspace folder of the edited file.
 */
package org.tellanor.editor.handlers;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.tellanor.editor.RAMLDocumentNode;
import org.tellanor.editor.RAMLEditor;
import org.tellanor.editor.util.UiUtils;
import org.tellanor.editor.wizard.CreateNewIncludedFileWizard;

public class ExtractToIncludedFileHandler extends AbstractHandler implements IHandler {

    private IDocument currentDocument;
    private IWorkbenchPage activePage;
    private RAMLDocumentNode nodeToReplace;

    public ExtractToIncludedFileHandler() {
    }

    public boolean isEnabled() {
        IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Kept in a field because execute reads the active editor and the shell through this page.
        activePage = activeWorkbenchWindow.getActivePage();

        RAMLEditor activeRAMLEditor = (RAMLEditor) activePage.getActiveEditor();
        ISelection selection = activeRAMLEditor.getEditorSite().getSelectionProvider().getSelection();

        // Any other selection kind leaves the command disabled.
        if (selection instanceof TextSelection) {
            TextSelection textSelection = (TextSelection) selection;
            currentDocument = activeRAMLEditor.getDocumentProvider().getDocument(activeRAMLEditor.getEditorInput());

            if (isExtractable(currentDocument, textSelection)) {
                try {
                    nodeToReplace = UiUtils.INSTANCE.retrieveNodeToReplaceFromSelection(currentDocument, textSelection);
                    // No matching node means nothing to extract, so the command stays disabled.
                    if (nodeToReplace == null)
                        return false;

                    return true;
                } catch (BadLocationException e) {
                    // A bad location is printed and falls through to disabled.
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    private boolean isExtractable(IDocument currentDocument, TextSelection textSelection) {
        try {
            // The selection is extractable if any position in this category contains it; an
            // unknown category prints the error and returns false.
            Position[] positions = currentDocument.getPositions("_____YAML_Element");
            for (Position position : Arrays.asList(positions)) {
                if (UiUtils.INSTANCE.nodeContainsTextSelection(position, textSelection))
                    return true;
            }
        } catch (BadPositionCategoryException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IFileEditorInput editorInput = (IFileEditorInput) activePage.getActiveEditor().getEditorInput();
        IFile currentFile = editorInput.getFile();
        // Workspace path of the folder that holds the edited file, handed to the wizard.
        IPath fullParentPath = currentFile.getParent().getFullPath();

        CreateNewIncludedFileWizard wizard = new CreateNewIncludedFileWizard(currentDocument, nodeToReplace, fullParentPath);
        WizardDialog dialog = new WizardDialog(activePage.getActivePart().getSite().getShell(), wizard);
        dialog.create();
        dialog.open();

        return null;
    }

    public RAMLDocumentNode getDocumentNode() {
        return nodeToReplace;
    }

    public IDocument getCurrentDocument() {
        return currentDocument;
    }
}
