/*
 * Stand-in for the RAML parser's composite loader (not served by any registry): only the members
 * the plug-in calls.
 */
package org.tellanor.v2.api.loader;

import java.io.InputStream;

/**
 * Asks each loader in turn; the first one that finds the resource wins.
 */
public class CompositeResourceLoader implements ResourceLoader
{
    private final ResourceLoader[] resourceLoaders;

    public CompositeResourceLoader(ResourceLoader... resourceLoaders)
    {
        this.resourceLoaders = resourceLoaders;
    }

    @Override
    public InputStream fetchResource(String resourceName)
    {
        for (ResourceLoader resourceLoader : resourceLoaders)
        {
            InputStream inputStream = resourceLoader.fetchResource(resourceName);
            if (inputStream != null)
            {
                return inputStream;
            }
        }
        return null;
    }
}
