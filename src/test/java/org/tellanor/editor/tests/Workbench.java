/*
 * Holds helpers that the tests call in the UI thread. They build a Java project with a src folder,
 * write files into it, open editors, and pump the SWT event loop until a condition holds or a
 * deadline passes. All of them work on the one shared workspace and workbench page. reset closes
 * editors and deletes projects, so each test can start from an empty workspace.
 */
package org.tellanor.editor.tests;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.tellanor.editor.validation.ValidationService;

/**
 * What the tests share: Java projects with a source folder, files, editors, and waiting in the UI
 * thread (the tests run there) while the reconciler and the workbench do their work.
 */
public final class Workbench
{
    private Workbench()
    {
    }

    /**
     * A new Java project with the source folder src and the given extra natures.
     */
    public static IProject javaProject(String name, String... natures) throws CoreException
    {
        // A project already there under the same name is deleted together with its contents, so
        // every call starts fresh.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists())
        {
            project.delete(true, true, null);
        }
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        // The Java nature comes first and the extra natures follow. For example, natures ("x")
        // give [JavaCore.NATURE_ID, "x"].
        String[] ids = new String[natures.length + 1];
        ids[0] = JavaCore.NATURE_ID;
        System.arraycopy(natures, 0, ids, 1, natures.length);
        description.setNatureIds(ids);
        project.setDescription(description, null);
        project.getFolder("src").create(true, true, null);
        // The raw classpath is replaced by the single src entry, and bin is the output folder the
        // build writes to.
        JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")) },
                project.getFullPath().append("bin"), null);
        return project;
    }

    public static IFile file(IProject project, String path, String content) throws CoreException
    {
        IFile file = project.getFile(path);
        IResource parent = file.getParent();
        // Only the direct parent folder is created. For src/a/b/f.yaml, src/a must already exist,
        // or create throws a CoreException.
        if (parent instanceof IFolder && !parent.exists())
        {
            ((IFolder) parent).create(true, true, null);
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        // An existing file has its contents replaced, so writing the same path twice overwrites
        // it, as the chain test in ValidationTest does.
        if (file.exists())
        {
            file.setContents(stream, true, false, null);
        }
        else
        {
            file.create(stream, true, null);
        }
        return file;
    }

    public static IWorkbenchPage page()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    public static IEditorPart open(IFile file) throws CoreException
    {
        // The workbench picks the editor from its registry and activates it; the overload below
        // forces a given editor id.
        return IDE.openEditor(page(), file, true);
    }

    public static IEditorPart open(IFile file, String editorId) throws CoreException
    {
        return IDE.openEditor(page(), file, editorId, true);
    }

    /**
     * Closes every editor without saving and deletes every project.
     */
    public static void reset() throws CoreException
    {
        // Editors are closed without saving, so unsaved document edits are dropped. processEvents
        // then lets the events queued by the closing run before the projects go.
        page().closeAllEditors(false);
        processEvents();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
        {
            // The first true deletes the contents on disk, and the second forces the delete even
            // if the resources are out of sync.
            project.delete(true, true, null);
        }
    }

    public static void processEvents()
    {
        // Display.getCurrent is null outside the UI thread, so calling this from another thread
        // throws a NullPointerException.
        Display display = Display.getCurrent();
        // readAndDispatch returns false once the queue is empty, so the loop drains pending events
        // without ever sleeping.
        while (display.readAndDispatch())
        {
        }
    }

    /**
     * Runs the UI event loop until the condition holds; fails after ten seconds.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            // The condition is checked before any dispatch, so one that already holds returns at
            // once. fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end)
            {
                fail("Timed out waiting until " + what);
            }
            // The loop sleeps only when no event was waiting, so it runs events back to back while
            // there are any and polls every 20 ms otherwise.
            if (!Display.getCurrent().readAndDispatch())
            {
                Thread.sleep(20);
            }
        }
    }

    public static IMarker[] markers(IFile file) throws CoreException
    {
        // Returns the validation markers and their subtypes (true) on the file itself only
        // (DEPTH_ZERO).
        return file.findMarkers(ValidationService.MARKER_ID, true, IResource.DEPTH_ZERO);
    }
}
