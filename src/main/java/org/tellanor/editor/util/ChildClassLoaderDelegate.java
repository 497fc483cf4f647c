package org.tellanor.editor.util;

import java.net.URL;

/**
 * Class loader that asks the child loader first and the fallback loader when the child has no
 * such class or resource. Only the bootstrap loader comes before both.
 */
public class ChildClassLoaderDelegate extends ClassLoader {

    private final ClassLoader child;
    private final ClassLoader fallback;

    public ChildClassLoaderDelegate(ClassLoader child, ClassLoader fallback) {
        // A null parent makes the bootstrap loader the parent. It is asked first, and findClass is
        // reached only for classes it lacks.
        super(null);
        this.child = child;
        this.fallback = fallback;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return child.loadClass(name);
        } catch (ClassNotFoundException e) {
            // A ClassNotFoundException from the fallback is passed on to the caller.
            return fallback.loadClass(name);
        }
    }

    @Override
    protected URL findResource(String name) {
        // A null result from the child means not found, and the fallback is tried next.
        URL resource = child.getResource(name);
        if (resource == null) {
            resource = fallback.getResource(name);
        }
        return resource;
    }
}
