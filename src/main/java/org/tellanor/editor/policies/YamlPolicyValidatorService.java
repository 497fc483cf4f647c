/*
 * Runs one validation pass: markers are first cleared on all given files, then open files are
 * validated from their documents and the rest from disk, so only this pass's errors remain marked.
 */
package org.tellanor.editor.policies;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;

public class YamlPolicyValidatorService
{
    private final YamlPolicyValidator policyValidator = new YamlPolicyValidator();

    public void validate(Map<IFile, IDocument> openedYamlFiles, List<IFile> yamlFiles)
    {
        policyValidator.deleteMarkers(openedYamlFiles, yamlFiles);
        policyValidator.validate(openedYamlFiles);

        for (IFile file : yamlFiles)
        {
            policyValidator.validate(file);
        }
    }
}
