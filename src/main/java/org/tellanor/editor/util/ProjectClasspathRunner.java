/*
 * Runs a Callable with a context class loader that sees the project's classpath. A URLClassLoader
 * over ProjectClassPathProvider's URLs, with the configured parent, is wrapped in
 * ChildClassLoaderDelegate together with the previous context loader. That wrapper is installed
 * for the duration of the call.
 */
package org.tellanor.editor.util;

import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;

public class ProjectClasspathRunner {

    private ClassLoader parent;

    public ProjectClasspathRunner(ClassLoader parent) {
        this.parent = parent;
    }

    public ProjectClasspathRunner() {
        this.parent = ClassLoader.getSystemClassLoader();
    }

    public <T> T run(Callable<T> callable, IProject project) {
        final ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            ProjectClassPathProvider projectClassPathProvider = new ProjectClassPathProvider();
            URLClassLoader urlClassLoader = new URLClassLoader(projectClassPathProvider.getClassPath(project), parent);
            // The delegate gets both the project loader and the loader that was current before the
            // call.
            Thread.currentThread().setContextClassLoader(new ChildClassLoaderDelegate(urlClassLoader, oldClassLoader));

            return callable.call();
        } catch (RuntimeException re) {
            // Runtime exceptions pass through unchanged, and checked ones from the classpath
            // lookup or call() are wrapped.
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Restored in finally, so the thread gets its previous loader back even when the
            // callable throws.
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }


}
