/*
 * Validates the policy YAML files of the editor's project whenever the document is reconciled.
 * markErrors gathers the YAML files under the project's source directories, splits off the ones
 * open in editors, and passes both groups to a YamlPolicyValidatorService, which checks open files
 * from their in-memory documents and the rest from disk.
 */
package org.tellanor.editor.policies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.tellanor.editor.RAMLLog;
import org.tellanor.editor.RAMLReconcilingStrategy;
import org.tellanor.editor.util.FileUtils;
import org.tellanor.editor.util.UiUtils;

/**
 * Overrides {@link RAMLReconcilingStrategy#markErrors()} to mark the policy specific errors and warnings.
 *
 */
public class YamlPolicyReconcilingStrategy extends RAMLReconcilingStrategy
{

    /**
     * One service per strategy instance, reused for every reconcile pass.
     */
    private YamlPolicyValidatorService validationService = new YamlPolicyValidatorService();

    @Override
    public void markErrors()
    {
        IEditorInput editorInput = this.getEditor().getEditorInput();

        // Only file inputs give a project to scan and a workspace file to hold markers, so any
        // other input is logged and the pass is skipped.
        if (!(editorInput instanceof IFileEditorInput))
        {
            RAMLLog.logWarning("Marking errors not supported for files outside of a project.");
            RAMLLog.logger.info("editorInput is not a part of a project.");
            return;
        }
        IFile file = ((IFileEditorInput) editorInput).getFile();

        try
        {
            List<IFile> yamlFiles = new ArrayList<IFile>();
            IProject project = file.getProject();
            List<IResource> sourceFolders = FileUtils.INSTANCE.getProjectSourceDirectories(project);

            for (IResource sourceFolder : sourceFolders)
            {
                yamlFiles.addAll(FileUtils.INSTANCE.retrieveYamlFiles(sourceFolder));
            }

            Map<IFile, IDocument> openedYamlFiles = UiUtils.getOpenPolicyFiles();
            // Open files are removed from the disk list so each file is validated once, from its
            // editor document.
            yamlFiles.removeAll(openedYamlFiles.keySet());
            validationService.validate(openedYamlFiles, yamlFiles);

        }
        catch (CoreException e)
        {
            // Only the file-gathering calls can throw here, so on failure the pass is logged and
            // no validation or marker change happens.
            RAMLLog.logException(e, "Could not validate files");
        }

    }

}
