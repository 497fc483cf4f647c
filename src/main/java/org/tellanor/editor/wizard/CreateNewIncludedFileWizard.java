/*
 * Single-page wizard that extracts a RAML node into a new file. As the user types, the page checks
 * the name and enables Finish only when the name is non-empty and nothing of that name exists in
 * the target folder. On finish, the node's text is written to the new file in that file's charset.
 * Only after the file is created is the node's range in the document replaced by an include tag
 * naming it. Any failure is logged, shown on the page, and keeps the wizard open.
 */
package org.tellanor.editor.wizard;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.tellanor.editor.RAMLDocumentNode;
import org.tellanor.editor.RAMLLog;

/**
 * Wizard that moves a node of a RAML document into a new file of the given folder and puts an
 * {@code !include} of that file where the node was.
 */
public class CreateNewIncludedFileWizard extends Wizard {

    /**
     * The trailing space separates the tag from the file name that follows it.
     */
    private static final String INCLUDE_TAG = "!include ";

    private final IDocument document;
    private final RAMLDocumentNode node;
    private final IPath folder;
    /**
     * Created in addPages; performFinish reads the name through it, so the page must exist first.
     */
    private FileNamePage fileNamePage;

    public CreateNewIncludedFileWizard(IDocument document, RAMLDocumentNode node, IPath folder) {
        this.document = document;
        this.node = node;
        this.folder = folder;
        setWindowTitle("Extract to Included File");
    }

    @Override
    public void addPages() {
        fileNamePage = new FileNamePage();
        addPage(fileNamePage);
    }

    @Override
    public boolean performFinish() {
        String fileName = fileNamePage.getFileName();
        // The name is resolved relative to the folder, so a name containing slashes points into a
        // subfolder.
        IFile file = findContainer(folder).getFile(new Path(fileName));
        try {
            // The node text is encoded with the charset the workspace reports for the new file.
            file.create(new ByteArrayInputStream(node.getNodeContent().getBytes(file.getCharset())), true, null);
            // The document is edited only after the file exists, so a failed create leaves the
            // source text untouched.
            replaceNodeWithInclude(document, node.getPosition(), fileName);
        } catch (CoreException | UnsupportedEncodingException | BadLocationException e) {
            RAMLLog.logException(e, "Could not extract to " + file.getFullPath());
            // Returning false keeps the wizard open with the error shown, so another name can be
            // tried.
            fileNamePage.setErrorMessage("Could not create " + fileName + ": " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Replaces the text at the position with the include of the file. A range that starts right
     * after a key's colon (as a multi-line value does, from the line break after the key) gets a
     * space before the tag.
     */
    static void replaceNodeWithInclude(IDocument document, Position position, String fileName) throws BadLocationException {
        String include = INCLUDE_TAG + fileName;
        int offset = position.getOffset();
        // For "types:\n  a: b" with the value range starting at the line break (offset 6), the
        // character before it is ':', giving "types: !include t.raml". At offset 0 no character is
        // read.
        if (offset > 0 && document.getChar(offset - 1) == ':') {
            include = " " + include;
        }
        document.replace(offset, position.getLength(), include);
    }

    private static IContainer findContainer(IPath folder) {
        return (IContainer) ResourcesPlugin.getWorkspace().getRoot().findMember(folder);
    }

    /**
     * The page asking for the new file's name.
     */
    private class FileNamePage extends WizardPage {

        private Text fileNameText;

        FileNamePage() {
            super("newIncludedFile");
            setTitle("New Included File");
            setDescription("Create a file with the selected value and include it in its place.");
            // Starts incomplete, so Finish stays disabled until a valid name has been typed.
            setPageComplete(false);
        }

        @Override
        public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(2, false));

            new Label(composite, SWT.NONE).setText("Folder:");
            new Label(composite, SWT.NONE).setText(folder.toString());

            new Label(composite, SWT.NONE).setText("File name:");
            fileNameText = new Text(composite, SWT.BORDER | SWT.SINGLE);
            fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Revalidates on every change to the text, which drives both the error message and
            // Finish.
            fileNameText.addModifyListener(e -> validate());

            setControl(composite);
        }

        String getFileName() {
            // Trimmed, so surrounding spaces are neither checked nor written into the file name or
            // the include.
            return fileNameText.getText().trim();
        }

        private void validate() {
            String fileName = getFileName();
            if (fileName.isEmpty()) {
                setErrorMessage("Enter a file name.");
                setPageComplete(false);
            } else if (findContainer(folder).exists(new Path(fileName))) {
                setErrorMessage("A file named " + fileName + " already exists in " + folder + ".");
                setPageComplete(false);
            } else {
                setErrorMessage(null);
                setPageComplete(true);
            }
        }
    }
}
