package org.tellanor.editor.compatibility;

import java.io.InputStream;

import org.tellanor.v2.api.loader.ResourceLoader;

/**
 * A resource loader of the editor's own that the parser can use directly.
 */
public interface ResourceLoaderCompatibilityWrapper extends ResourceLoader
{
    @Override
    InputStream fetchResource(String resourceName);
}
