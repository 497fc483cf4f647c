/*
 * Parses policy YAML with PoliciesBuilder and turns every ErrorNode in the result into problem
 * markers on the matching workspace file. Open files are parsed from their editor documents, other
 * files from their location on disk; both parses run through ProjectClasspathRunner with the
 * file's project. YamlPolicyValidatorService calls deleteMarkers before validating, so markers
 * from an earlier pass are gone when the new ones are created.
 */
package org.tellanor.editor.policies;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.mule.policies.grammar.PoliciesBuilder;
import org.tellanor.editor.Activator;
import org.tellanor.editor.RAMLLog;
import org.tellanor.editor.compatibility.validation.ValidationResult10Wrapper;
import org.tellanor.editor.compatibility.validation.ValidationResultWrapper;
import org.tellanor.editor.util.ProjectClasspathRunner;
import org.tellanor.editor.validation.MarkerHandler;
import org.tellanor.yagi.framework.nodes.ErrorNode;
import org.tellanor.yagi.framework.nodes.Node;

public class YamlPolicyValidator
{

    public static final String ENCODING = "UTF-8";
    private static final String CANNOT_MARK_ERRORS_ON_FILE = "Cannot mark errors on file ";

    /**
     * Validates the content of each document in {@code openedYamlFiles} and marks the found errors on the
     * corresponding file.
     * 
     * @param openedYamlFiles
     */
    public void validate(Map<IFile, IDocument> openedYamlFiles)
    {
        for (Map.Entry<IFile, IDocument> entry : openedYamlFiles.entrySet())
        {
            // Each open file is parsed from the document's current text, not from what is saved.
            List<ValidationResultWrapper> result = checkForErrors(entry.getKey(), entry.getValue());
            markErrors(result, entry.getKey());
        }
    }

    /**
     * Validates the given {@code file} as stored on disk and marks the found errors on it.
     * 
     * @param file
     */
    public void validate(IFile file)
    {
        List<ValidationResultWrapper> result = checkForErrors(file);
        markErrors(result, file);
    }

    private List<ValidationResultWrapper> checkForErrors(IFile file)
    {
        // The file's local file-system path is resolved before the runner is called, and the
        // parser reads that path.
        final File policyFile = file.getLocation().toFile();
        return new ProjectClasspathRunner().run(new Callable<List<ValidationResultWrapper>>()
        {

            @Override
            public List<ValidationResultWrapper> call() throws Exception
            {
                return validate(policyFile);
            }
        }, file.getProject());
    }

    private List<ValidationResultWrapper> checkForErrors(IFile file, final IDocument document)
    {
        return new ProjectClasspathRunner().run(new Callable<List<ValidationResultWrapper>>()
        {

            @Override
            public List<ValidationResultWrapper> call() throws Exception
            {
                // The document text is read inside the callable, at the moment the runner executes
                // it.
                return validate(document.get());
            }
        }, file.getProject());
    }

    private List<ValidationResultWrapper> validate(String content) throws IOException
    {
        PoliciesBuilder builder = new PoliciesBuilder();
        Node policy = builder.build(content);

        List<ErrorNode> errors = Lists.newArrayList();
        // The builder can return an ErrorNode as the root; it is added first, then any error
        // descendants, so a policy without errors gives an empty list.
        if (policy instanceof ErrorNode)
        {
            errors.add((ErrorNode) policy);
        }

        errors.addAll(policy.findDescendantsWith(ErrorNode.class));

        return FluentIterable.from(errors)
               .transform(new Function<ErrorNode, ValidationResultWrapper>()
               {

                   @Override
                   public ValidationResultWrapper apply(ErrorNode errorNode)
                   {
                       return new ValidationResult10Wrapper(errorNode);
                   }
               })
               .toList();
    }

    private List<ValidationResultWrapper> validate(File file) throws IOException
    {
        PoliciesBuilder builder = new PoliciesBuilder();
        // Same extraction as the String overload, except the builder reads the file itself.
        Node policy = builder.build(file);

        List<ErrorNode> errors = Lists.newArrayList();
        if (policy instanceof ErrorNode)
        {
            errors.add((ErrorNode) policy);
        }

        errors.addAll(policy.findDescendantsWith(ErrorNode.class));

        return FluentIterable.from(errors)
               .transform(new Function<ErrorNode, ValidationResultWrapper>()
               {

                   @Override
                   public ValidationResultWrapper apply(ErrorNode errorNode)
                   {
                       return new ValidationResult10Wrapper(errorNode);
                   }
               })
               .toList();
    }

    private void markErrors(List<ValidationResultWrapper> errors, final IFile file)
    {
        for (ValidationResultWrapper validationResult : errors)
        {
            // Each result gets its own MarkerHandler; a failure on one is logged at info level and
            // the loop goes on, so the remaining errors are still marked.
            try
            {
                MarkerHandler markerHandler = new MarkerHandler(file, validationResult);
                markerHandler.createMarkers();
            }
            catch (CoreException | IOException | URISyntaxException e)
            {
                RAMLLog.logger.info(CANNOT_MARK_ERRORS_ON_FILE + e.toString());
            }
        }

    }

    public void deleteMarkers(Map<IFile, IDocument> openedYamlFiles, List<IFile> yamlFiles)
    {
        // First clears files recorded in MarkerHandler.markedFiles, removing each from that
        // collection once cleared; a file whose deletion fails stays recorded and is retried on
        // the next call.
        Iterator<IFile> it = MarkerHandler.markedFiles.iterator();
        while (it.hasNext())
        {
            IFile markedFile = it.next();
            try
            {
                // Both the editor's own marker type and generic problem markers are removed,
                // including subtypes and markers on any child resources.
                markedFile.deleteMarkers("org.tellanor.editor.problemmarker", true, IResource.DEPTH_INFINITE);
                markedFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
                it.remove();
            }
            catch (CoreException e)
            {
            }
        }
        // Then the same markers are cleared on all given project files, on disk or open, covering
        // files not recorded above.
        removeMarkers(yamlFiles);
        removeMarkers(openedYamlFiles.keySet());
    }

    private void removeMarkers(Collection<IFile> yamlFiles)
    {
        for (IFile markedFile : yamlFiles)
        {
            try
            {
                markedFile.deleteMarkers("org.tellanor.editor.problemmarker", true, IResource.DEPTH_INFINITE);
                markedFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
            }
            catch (CoreException e)
            {
                // Unlike the loop above, a failure here is logged as an error naming the file's
                // path.
                Activator.logError("Error while removing markers in '" + markedFile.getLocation().toOSString() + "'", e);
            }
        }
    }
}
