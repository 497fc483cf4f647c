package org.tellanor.editor.compatibility;

import org.tellanor.v2.api.loader.ClassPathResourceLoader;
import org.tellanor.v2.api.loader.ResourceLoader;

/**
 * Gives a loader that finds resources on the context class loader current at fetch time (the
 * project's class path while validation runs).
 */
public class DefaultResourceLoaderFactory implements ResourceLoaderFactory
{
    @Override
    public ResourceLoader create10()
    {
        // A new loader on every call.
        return new ClassPathResourceLoader();
    }
}
