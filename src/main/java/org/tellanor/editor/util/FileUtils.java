/*
 * Finds and classifies RAML and YAML files in the workspace and resolves included files to
 * workspace files. retrieveAllRootAndExtensionRamlFiles walks a folder tree through collect. The
 * walk prunes folders and files with a validation filter that is built once from the extension
 * registry and cached in a volatile field. It then sorts each candidate by the header on its first
 * non-blank line. Include lookup tries the project's Java source folders before the context class
 * loader and maps the hit back to an IFile through its absolute path. The enum's single constant
 * carries the cached filter, which is its only mutable state.
 */
package org.tellanor.editor.util;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.IDocument;
import org.tellanor.editor.RAMLLog;
import org.tellanor.editor.validation.DefaultValidationFileFilter;
import org.tellanor.editor.validation.ValidationFileFilter;

public enum FileUtils {
    INSTANCE;

    /**
     * Headers are tested against a whole line with String.matches, so surrounding whitespace,
     * including a trailing \r from CRLF text, is allowed but other extra text is not: "#%RAML 1.0
     * Library" fails this pattern and matches only the typed-fragment one.
     */
    private static final String RAML_HEADER_REGEX = "[\\s]*#%RAML (0.8|1.0)[\\s]*";
    private static final String OVERLAY_RAML_HEADER_REGEX = "[\\s]*#%RAML 1.0 Overlay[\\s]*";
    private static final String EXTENSION_HEADER_REGEX = "[\\s]*#%RAML 1.0 Extension[\\s]*";
    private static final String RAML10_HEADER_REGEX = "[\\s]*#%RAML 1.0[\\s]*";
    private static final String RAML08_HEADER_REGEX = "[\\s]*#%RAML 0.8[\\s]*";
    private static final String RAML10_TYPED_FRAGMENT_HEADER_REGEX = "[\\s]*#%RAML 1.0 (DocumentationItem|DataType|NamedExample|ResourceType|Trait|AnnotationTypeDeclaration|Library|Overlay|Extension|SecurityScheme)[\\s]*";
    /**
     * getFileExtension() is compared exactly against these spellings, so a mixed-case extension
     * such as "Raml" is not accepted.
     */
    public static final List<String> VALID_EXTENSIONS = Arrays.asList("yaml", "yml", "raml", "RAML", "YAML", "YML");
    public static final List<String> VALID_POLICY_EXTENSION = Arrays.asList("yaml", "yml", "YAML", "YML");
    /**
     * A file with a RAML-only extension is kept as a non-root file even without a root header; a
     * YAML-extension file without one is dropped.
     */
    private static final List<String> RAML_ONLY_EXTENSIONS = Arrays.asList("raml", "RAML");

    /**
     * Written once by getValidatorFileFilter; volatile so the unlocked first read in that method
     * sees a fully built filter.
     */
    private volatile ValidationFileFilter filter;

    /**
     * Returns (root, other): root holds files whose header marks a root, extension or overlay
     * document, and other holds the remaining .raml/.RAML files. A resource that does not adapt to
     * IFolder yields two empty immutable lists.
     */
    public Pair<List<IFile>, List<IFile>> retrieveAllRootAndExtensionRamlFiles(IResource sourceResource) {

        final List<IFile> rootRamlFiles = new ArrayList<IFile>();
        final List<IFile> notRootRamlExtensionFiles = new ArrayList<IFile>();

        final IFolder sourceFolder = sourceResource.getAdapter(IFolder.class);
        if (sourceFolder == null) {
            return Pair.of(Collections.<IFile>emptyList(), Collections.<IFile>emptyList());
        }
        try {
            RAMLLog.logger.info("Getting all raml files in " + sourceFolder.getLocation().toOSString() + " including those in subdirectories");
            final IResource[] members = sourceFolder.members();
            collect(members, rootRamlFiles, notRootRamlExtensionFiles, getValidatorFileFilter());
        } catch (final IOException e) {
            RAMLLog.logger.info("Possible syntax errors ignored due to preference settings " + e.toString());
        } catch (final CoreException e) {
            RAMLLog.logger.info("Problem listing files in " + sourceResource + e.toString());
        }
        return Pair.of(rootRamlFiles, notRootRamlExtensionFiles);
    }

    private ValidationFileFilter getValidatorFileFilter() {
        ValidationFileFilter result = filter;
        if (result == null) {
            synchronized (this) {
                // Re-read under the lock so two threads that both saw null build the filter only
                // once.
                result = filter;
                if (result == null) {
                    result = filter = initializeFilter();
                }
            }
        }
        return result;
    }

    /**
     * Starts from DefaultValidationFileFilter and replaces it with the first contribution that has
     * a non-blank filter attribute and instantiates. A failing contribution is logged and the next
     * one is tried.
     */
    private ValidationFileFilter initializeFilter() {
        ValidationFileFilter result = new DefaultValidationFileFilter();
        for (final IConfigurationElement configurationElement : Platform.getExtensionRegistry().getConfigurationElementsFor("org.tellanor.editor.validationfilefilter")) {
            if (StringUtils.isNotBlank(configurationElement.getAttribute("filter"))) {
                try {
                    result = (ValidationFileFilter) configurationElement.createExecutableExtension("filter");
                    break;
                } catch (final Throwable e) {
                    RAMLLog.logger.log(Level.SEVERE, "There was an issue instantiating validationfilefilter extension: " + e.toString(), e);
                }
            }
        }
        return result;
    }

    /**
     * Depth-first walk that appends results in member order; a folder the filter rejects is
     * skipped together with its whole subtree.
     */
    private void collect(final IResource[] members, final List<IFile> rootRamlFiles, final List<IFile> notRootRamlExtensionFiles, final ValidationFileFilter validatorFilter)
            throws CoreException, IOException {
        for (final IResource member : members) {
            if (member.getAdapter(IFolder.class) != null) {
                final IFolder folder = member.getAdapter(IFolder.class);
                if (validatorFilter.accepts(folder)) {
                    collect(folder.members(), rootRamlFiles, notRootRamlExtensionFiles, validatorFilter);
                }
            } else {
                if (member.getAdapter(IFile.class) != null) {
                    final IFile ramlFile = member.getAdapter(IFile.class);
                    if (VALID_EXTENSIONS.contains(ramlFile.getFileExtension()) && validatorFilter.accepts(ramlFile)) {
                        final String content;
                        // An open editor's buffer is preferred, so unsaved edits decide the
                        // classification.
                        final IDocument document = UiUtils.getOpenFiles().get(ramlFile);
                        if (document != null) {
                            content = document.get();
                        } else {
                            // Reads the saved contents with the platform default charset;
                            // try-with-resources closes the reader and the underlying stream.
                            try (InputStreamReader inputStreamReader = new InputStreamReader(ramlFile.getContents())) {
                                content = IOUtils.toString(inputStreamReader);
                            }
                        }
                        // Example: a file.yaml whose first non-blank line is "#%RAML 1.0
                        // Extension" goes to root, while an api.raml starting "#%RAML 1.0 Trait"
                        // fails all three tests and goes to the other list.
                        if (isRootRAMLFile(content) || isExtensionRAMLFile(content) || isOverlayRAMLFile(content)) {
                            rootRamlFiles.add(ramlFile);
                        } else {
                            if (RAML_ONLY_EXTENSIONS.contains(ramlFile.getFileExtension())) {
                                notRootRamlExtensionFiles.add(ramlFile);
                            }
                        }
                    }
                }
            }
        }
    }

    public List<String> getRAMLExtensions() {
        return VALID_EXTENSIONS;
    }

    public List<String> getYamlExtensions() {
        return VALID_POLICY_EXTENSION;
    }

    /**
     * getFileForLocation returns a handle for the workspace file at that absolute path, and the
     * result can be null when the location lies outside the workspace.
     */
    public IFile getIFileFromFile(File file) {
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IPath location = Path.fromOSString(file.getAbsolutePath());
        return workspace.getRoot().getFileForLocation(location);
    }

    public boolean isRAMLVersion08(String content) {
        return isRAMLFile(RAML08_HEADER_REGEX, content);
    }

    public boolean isRAMLVersion1(String content) {
        return isRAMLFile(RAML10_HEADER_REGEX, content);
    }

    public boolean isRAMLTypedFragment(String content) {
        return isRAMLFile(RAML10_TYPED_FRAGMENT_HEADER_REGEX, content);
    }

    public boolean isRootRAMLFile(String content) {
        return isRAMLFile(RAML_HEADER_REGEX, content);
    }

    public boolean isOverlayRAMLFile(String content) {
        return isRAMLFile(OVERLAY_RAML_HEADER_REGEX, content);
    }

    public boolean isExtensionRAMLFile(String content) {
        return isRAMLFile(EXTENSION_HEADER_REGEX, content);
    }

    /**
     * Only the first non-blank line decides. For "\n\n  #%RAML 0.8\ntitle: A" the split gives "",
     * "", "  #%RAML 0.8" and the result is the match of that third element. Empty or all-blank
     * content returns false, and null content throws NullPointerException at split.
     */
    private boolean isRAMLFile(String regex, String content) {
        String[] cont = content.split("\n");
        for (String line : cont) {
            if (!line.matches("\\s*")) {
                return line.matches(regex);
            }
        }
        return false;
    }

    /**
     * Returns workspace resources for the K_SOURCE entries of the resolved classpath, ignoring
     * unresolvable entries. A closed project or one without the Java nature gives an empty list,
     * and entry paths with no workspace member are skipped.
     */
    public List<IResource> getProjectSourceDirectories(IProject project) throws CoreException, JavaModelException {
        List<IResource> sourceDirectories = new ArrayList<IResource>();
        if (!project.isOpen()) {
            return sourceDirectories;
        }
        if (!project.isNatureEnabled("org.eclipse.jdt.core.javanature")) {
            return sourceDirectories;
        }
        final IJavaProject javaProject = JavaCore.create(project);
        final IClasspathEntry[] classpathEntries = javaProject.getResolvedClasspath(true);
        for (int i = 0; i < classpathEntries.length; i++) {
            final IClasspathEntry entry = classpathEntries[i];
            if (entry.getContentKind() == IPackageFragmentRoot.K_SOURCE) {
                // Get the resource relative to the workspace root
                final String relativePath = entry.getPath().toString();
                // Get the resource
                final IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(relativePath);
                if (resource != null) {
                    sourceDirectories.add(resource);
                }
            }
        }
        return sourceDirectories;
    }

    /**
     * Match on the trailing names of the absolute path: "a.raml" matches "/x/a.raml" but not
     * "/x/data.raml". The first hit in listing order wins; null if none.
     */
    public File retrieveResourceFromFolder(IResource sourceFolder, String filePath) {
        // A null extension array makes listFiles return every file, recursively.
        Collection<File> files = org.apache.commons.io.FileUtils.listFiles(sourceFolder.getLocation().toFile(), null, true);
        for (File file : files) {
            // Leading slashes are stripped, so "/a/b.raml" is compared as the relative path
            // "a/b.raml"; Path.endsWith compares whole name elements.
            if (file.toPath().endsWith(filePath.replaceFirst("^/+", ""))) {
                return file;
            }
        }
        return null;
    }

    /**
     * Source folders are searched first, so a match there shadows a classpath resource of the same
     * name. The result is null when neither search finds an existing file or when getIFileFromFile
     * gives null.
     */
    public IFile retrieveIncludeFile(IProject project, String includedName) throws JavaModelException, CoreException, IOException, URISyntaxException {
        File includedFile = retrieveResourceFromSourceFolders(project, includedName);
        if (includedFile == null) {
            includedFile = retrieveResourceFromClassPath(includedName);
        }


        if (includedFile != null && includedFile.exists()) {
            return FileUtils.INSTANCE.getIFileFromFile(includedFile);
        }
        return null;
    }

    public File retrieveResourceFromSourceFolders(IProject project, String includedName) throws JavaModelException, CoreException {
        List<IResource> projectSourceDirectories = FileUtils.INSTANCE.getProjectSourceDirectories(project);
        // Folders are tried in classpath order, and the first folder with a match wins.
        for (IResource sourceFolder : projectSourceDirectories) {
            File includedFile = FileUtils.INSTANCE.retrieveResourceFromFolder(sourceFolder, includedName);
            if (includedFile != null) {
                return includedFile;
            }
        }
        return null;
    }

    private File retrieveResourceFromClassPath(String includedName) throws IOException, URISyntaxException {
        // Uses the thread's context class loader, which ProjectClasspathRunner.run replaces while
        // its callable runs.
        URL resourceURL = Thread.currentThread().getContextClassLoader().getResource(includedName);
        // Only file: URLs name a file; an entry inside a jar gives null.
        if (resourceURL != null && "file".equals(resourceURL.getProtocol())) {
            return new File(resourceURL.toURI());
        }
        return null;
    }

    public List<IFile> retrieveYamlFiles(IResource sourceFolder) {
        final File projectDir = sourceFolder.getLocation().toFile();
        final String[] extensions = VALID_POLICY_EXTENSION.toArray(new String[VALID_POLICY_EXTENSION.size()]);

        RAMLLog.logger.info("Getting all raml files in " + projectDir.getAbsolutePath() + " including those in subdirectories");
        // Suffixes are taken from VALID_POLICY_EXTENSION, so both lower- and upper-case yaml/yml
        // files are listed from every subdirectory.
        @SuppressWarnings("unchecked") final List<File> files = (List<File>) org.apache.commons.io.FileUtils.listFiles(projectDir, extensions, true);

        // Lists.transform returns a lazy view, so getIFileFromFile runs again on each element
        // access.
        return Lists.transform(files, new Function<File, IFile>() {
            @Override
            public IFile apply(File input) {
                return getIFileFromFile(input);
            }
        });
    }
}
