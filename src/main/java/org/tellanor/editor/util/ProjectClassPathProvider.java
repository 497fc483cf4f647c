package org.tellanor.editor.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Builds the file-system class path of a Java project: its source folders and their output folders,
 * its libraries, the output folders of the projects it requires, and last its output folder, so
 * that a resource is read from its source and not from a copy the last build left there.
 */
public class ProjectClassPathProvider {

    /**
     * Empty when the project is closed or is not a Java project.
     */
    public URL[] getClassPath(IProject project) throws CoreException, MalformedURLException {
        // Checked before JavaCore.create, which needs an open Java project.
        if (!project.isOpen() || !project.hasNature(JavaCore.NATURE_ID)) {
            return new URL[0];
        }
        IJavaProject javaProject = JavaCore.create(project);
        // Keeps insertion order and drops duplicates. A URL already added keeps its first place,
        // so adding it again later does not move it.
        Set<URL> urls = new LinkedHashSet<URL>();

        // True skips entries that cannot be resolved instead of throwing. Containers and variables
        // come back as the entry kinds handled below.
        for (IClasspathEntry entry : javaProject.getResolvedClasspath(true)) {
            switch (entry.getEntryKind()) {
            case IClasspathEntry.CPE_SOURCE:
                urls.add(toURL(entry.getPath()));
                // Null means the entry uses the project's default output folder, which is added
                // last.
                if (entry.getOutputLocation() != null) {
                    urls.add(toURL(entry.getOutputLocation()));
                }
                break;
            case IClasspathEntry.CPE_LIBRARY:
                urls.add(toURL(entry.getPath()));
                break;
            case IClasspathEntry.CPE_PROJECT:
                // A project entry's path is "/name", so its last segment is the project's name.
                IProject requiredProject = ResourcesPlugin.getWorkspace().getRoot().getProject(entry.getPath().lastSegment());
                // A required project that is closed or not a Java project adds nothing.
                if (requiredProject.isOpen() && requiredProject.hasNature(JavaCore.NATURE_ID)) {
                    // Only the required project's default output folder is added, not its sources.
                    urls.add(toURL(JavaCore.create(requiredProject).getOutputLocation()));
                }
                break;
            default:
                break;
            }
        }
        urls.add(toURL(javaProject.getOutputLocation()));
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * A path naming a workspace resource gives that resource's location; any other path is taken
     * as a file-system path (external libraries).
     */
    private URL toURL(IPath path) throws MalformedURLException {
        // findMember gives null for paths outside the workspace. A resource without a local
        // location also falls back to the path itself.
        IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
        IPath location = resource != null && resource.getLocation() != null ? resource.getLocation() : path;
        // File.toURI ends existing directories with '/', which URLClassLoader reads as folders
        return location.toFile().toURI().toURL();
    }
}
