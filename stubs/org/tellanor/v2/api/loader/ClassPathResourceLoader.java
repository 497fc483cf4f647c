/*
 * Stand-in for the RAML parser's class path loader (not served by any registry): only the member
 * the plug-in calls.
 */
package org.tellanor.v2.api.loader;

import java.io.InputStream;

/**
 * Fetches resources through the thread's context class loader as it is at fetch time.
 */
public class ClassPathResourceLoader implements ResourceLoader
{
    @Override
    public InputStream fetchResource(String resourceName)
    {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader == null ? null : classLoader.getResourceAsStream(resourceName);
    }
}
