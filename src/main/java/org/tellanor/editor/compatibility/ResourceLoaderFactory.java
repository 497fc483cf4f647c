package org.tellanor.editor.compatibility;

import org.tellanor.v2.api.loader.ResourceLoader;

/**
 * Creates the resource loader that the RAML 1.0 parser fetches includes and libraries through.
 */
public interface ResourceLoaderFactory
{
    /**
     * Called for each parse or suggestion request. Implementations here return a new loader each
     * time or always the same one.
     */
    ResourceLoader create10();
}
