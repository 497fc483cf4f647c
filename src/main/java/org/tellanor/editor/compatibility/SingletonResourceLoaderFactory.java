/*
 * Wraps an editor loader that is already built so it can take part in a composite of factories.
 * Every create10 call returns that same instance, so any state it holds is shared by each chain
 * built from this factory.
 */
package org.tellanor.editor.compatibility;

import org.tellanor.v2.api.loader.ResourceLoader;

/**
 * Gives the same editor loader every time.
 */
public class SingletonResourceLoaderFactory implements ResourceLoaderFactory
{
    private final ResourceLoaderCompatibilityWrapper resourceLoader;

    public SingletonResourceLoaderFactory(ResourceLoaderCompatibilityWrapper resourceLoader)
    {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public ResourceLoader create10()
    {
        return resourceLoader;
    }
}
