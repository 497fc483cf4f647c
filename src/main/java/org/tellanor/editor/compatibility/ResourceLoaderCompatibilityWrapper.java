package org.tellanor.editor.compatibility;

import org.tellanor.v2.api.loader.ResourceLoader;

/**
 * A resource loader of the editor's own that the parser can use directly.
 */
public interface ResourceLoaderCompatibilityWrapper extends ResourceLoader
{
}
