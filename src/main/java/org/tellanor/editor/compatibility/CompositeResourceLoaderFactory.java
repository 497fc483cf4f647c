package org.tellanor.editor.compatibility;

import org.tellanor.v2.api.loader.CompositeResourceLoader;
import org.tellanor.v2.api.loader.ResourceLoader;

/**
 * Gives a loader that tries the loader of each factory in the order given; the first one that
 * finds a resource wins.
 */
public class CompositeResourceLoaderFactory implements ResourceLoaderFactory
{
    private final ResourceLoaderFactory[] factories;

    public CompositeResourceLoaderFactory(ResourceLoaderFactory... factories)
    {
        this.factories = factories;
    }

    @Override
    public ResourceLoader create10()
    {
        // Each factory is asked on every call, so factories that build new loaders give fresh ones
        // each time. The array order sets the lookup priority.
        ResourceLoader[] resourceLoaders = new ResourceLoader[factories.length];
        for (int i = 0; i < factories.length; i++)
        {
            resourceLoaders[i] = factories[i].create10();
        }
        return new CompositeResourceLoader(resourceLoaders);
    }
}
