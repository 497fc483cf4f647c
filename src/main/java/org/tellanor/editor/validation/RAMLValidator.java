/*
 * Validates a RAML file with a validator from the compatibility layer, marks its errors through
 * MarkerHandler, and returns the include paths the validator detected. Content comes either from
 * disk or from the caller, and included files are resolved through a composite loader that
 * includes the caller's map of opened files. deleteMarkers clears markers from every file recorded
 * in MarkerHandler.markedFiles and from the lists passed in. validateMissingHeaderRamlFile adds a
 * line-1 warning to headerless files whose path is absent from a given include set.
 */
package org.tellanor.editor.validation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.tellanor.editor.Activator;
import org.tellanor.editor.RAMLLog;
import org.tellanor.editor.compatibility.CompositeResourceLoaderFactory;
import org.tellanor.editor.compatibility.DefaultResourceLoaderFactory;
import org.tellanor.editor.compatibility.FileResourceLoaderFactory;
import org.tellanor.editor.compatibility.RamlCompatibilityService;
import org.tellanor.editor.compatibility.ResourceLoaderFactory;
import org.tellanor.editor.compatibility.SingletonResourceLoaderFactory;
import org.tellanor.editor.compatibility.validation.IncludedFilesResourceLoader;
import org.tellanor.editor.compatibility.validation.ValidationResultWrapper;
import org.tellanor.editor.compatibility.validation.ValidatorWrapper;
import org.tellanor.editor.util.Pair;
import org.tellanor.editor.util.ProjectClasspathRunner;

public class RAMLValidator
{

    public static final String ENCODING = "UTF-8";
    private static final String CANNOT_MARK_ERRORS_ON_FILE = "Cannot mark errors on file ";

    /**
     * Reads the file from disk as UTF-8. On an IOException nothing is marked and an empty include
     * set is returned. Runtime errors from validation are not caught here.
     */
    public Set<String> validate(IFile file, final Map<IFile, String> openedIncludedFiles)
    {
        try
        {
            final String content = FileUtils.readFileToString(file.getLocation().toFile(), ENCODING);
            final Pair<List<ValidationResultWrapper>, Set<String>> result = checkForErrors(file, content, openedIncludedFiles);
            markErrors(result.getLeft(), file);
            return result.getRight();
        }
        catch (IOException e)
        {
            RAMLLog.logger.info("Cannot check for errors on file " + e.toString());
            RAMLLog.logException(e);
            return Collections.emptySet();
        }
    }

    /**
     * Validates caller-supplied content instead of reading from disk. A RuntimeException is logged
     * and yields an empty include set, so no markers are created.
     */
    public Set<String> validate(IFile file, final String fileContent,
                                final Map<IFile, String> openedIncludedFiles)
    {
        try
        {
            final Pair<List<ValidationResultWrapper>, Set<String>> result = checkForErrors(file, fileContent, openedIncludedFiles);
            markErrors(result.getLeft(), file);
            return result.getRight();
        }
        catch (RuntimeException e)
        {
            Activator.logError("An error has occured while validating the RAML file " + file.getName(), e);
            return Collections.emptySet();
        }
    }

    private Pair<List<ValidationResultWrapper>, Set<String>> checkForErrors(final IFile file,
                                                                            final String fileContent,
                                                                            final Map<IFile, String> openedIncludedFiles)
    {

        File javaFile = file.getLocation().toFile();

        // Combines three loaders: one serving the text of opened included files from the map, a
        // default one, and one resolving paths from the root file's parent directory.
        ResourceLoaderFactory resourceLoader = new CompositeResourceLoaderFactory(
                new SingletonResourceLoaderFactory(new IncludedFilesResourceLoader(openedIncludedFiles)),
                new DefaultResourceLoaderFactory(), new FileResourceLoaderFactory(javaFile.getParentFile()));

        final ValidatorWrapper validator = RamlCompatibilityService.loadingFrom(resourceLoader).createValidator(javaFile, fileContent, "");
        // Runs the validator inside ProjectClasspathRunner for the file's project. The left side
        // of the pair holds the validation results and the right side holds the detected include
        // paths.
        return new ProjectClasspathRunner().run(new Callable<Pair<List<ValidationResultWrapper>, Set<String>>>()
        {

            @Override
            public Pair<List<ValidationResultWrapper>, Set<String>> call() throws Exception
            {
                return validator.validateAndDetectIncludes();
            }
        }, file.getProject());
    }

    private void markErrors(List<ValidationResultWrapper> errors, IFile file)
    {
        // Each result gets its own MarkerHandler. A failure on one result is logged and the loop
        // moves on, so the other results are still marked.
        for (ValidationResultWrapper validationResult : errors)
        {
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

    public void deleteMarkers(Map<IFile, IDocument> openedRAMLFiles, List<IFile> ramlFiles, List<IFile> notRootRamlFiles)
    {
        // An entry is removed only after both deletions succeed. A file whose deletion throws
        // stays listed and is retried on the next call.
        Iterator<IFile> it = MarkerHandler.markedFiles.iterator();
        while (it.hasNext())
        {
            IFile markedFile = it.next();
            try
            {
                markedFile.deleteMarkers(ValidationService.MARKER_ID, true, IResource.DEPTH_INFINITE);
                markedFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
                it.remove();
            }
            catch (CoreException e)
            {
            }
        }
        // The given lists are cleared as well, which covers files that carry markers but are not
        // in markedFiles. Each file loses both this editor's marker type and generic problem
        // markers, at infinite depth.
        removeMarkers(ramlFiles);
        removeMarkers(openedRAMLFiles.keySet());
        removeMarkers(notRootRamlFiles);
    }

    private void removeMarkers(Collection<IFile> ramlFiles)
    {
        for (IFile markedFile : ramlFiles)
        {
            try
            {
                markedFile.deleteMarkers(ValidationService.MARKER_ID, true, IResource.DEPTH_INFINITE);
                markedFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
            }
            catch (CoreException e)
            {
                Activator.logError("Error while removing markers in '" + markedFile.getLocation().toOSString() + "'", e);
            }
        }
    }

    public void validateMissingHeaderRamlFile(IFile missingHeaderRamlFile, Set<String> includePaths,
                                              Map<IFile, String> openedIncludedFiles)
    {

        // The include set is matched against the OS-specific absolute location, so its entries
        // must use that same form to suppress the warning.
        String absolutePath = missingHeaderRamlFile.getLocation().toOSString();
        if (!includePaths.contains(absolutePath))
        {
            try
            {
                // Typed fragments get their own wording. Any other file is warned about both its
                // missing header and its lack of references.
                String warningMessage = isRamlTypedFragment(missingHeaderRamlFile, openedIncludedFiles) ? "RAML typed fragment is not referenced by any root RAML file in the project" : "RAML file does not have a header defined and is not referenced by any root RAML file in the project";
                markWarning(missingHeaderRamlFile, warningMessage);
            }
            catch (CoreException e)
            {
                Activator.logError("Error while marking warning in '" + absolutePath + "'", e);
            }

        }
    }

    private boolean isRamlTypedFragment(IFile ramlFile, Map<IFile, String> openedIncludedFiles)
    {
        // Text from the opened-files map is used first. Only when the file is absent from the map
        // is it read from the workspace, where IOUtils.toString uses the platform default charset.
        String content = openedIncludedFiles.get(ramlFile);

        try
        {
            if (content == null)
            {
                try (InputStream contents = ramlFile.getContents())
                {
                    content = IOUtils.toString(contents);
                }
            }
            return org.tellanor.editor.util.FileUtils.INSTANCE.isRAMLTypedFragment(content);
        }
        catch (IOException | CoreException e)
        {
            // A read failure counts as "not a typed fragment", so the generic header warning is
            // used.
            Activator.logError("Error while reading file content '" + ramlFile.getLocation().toOSString() + "'", e);
            return false;
        }
    }

    private void markWarning(IFile file, String warningMessage) throws CoreException
    {
        IMarker marker = file.createMarker(ValidationService.MARKER_ID);
        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
        marker.setAttribute(IMarker.MESSAGE, warningMessage);
        marker.setAttribute(IMarker.LINE_NUMBER, 1);
        MarkerHandler.markedFiles.add(file);
    }

}
