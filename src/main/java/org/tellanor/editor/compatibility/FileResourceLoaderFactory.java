package org.tellanor.editor.compatibility;

import java.io.File;

import org.tellanor.v2.api.loader.FileResourceLoader;
import org.tellanor.v2.api.loader.ResourceLoader;

/**
 * Gives a loader that reads files relative to a folder.
 */
public class FileResourceLoaderFactory implements ResourceLoaderFactory
{
    /**
     * Kept as given. Each create10 call gives a new loader over it.
     */
    private final File folder;

    public FileResourceLoaderFactory(File folder)
    {
        this.folder = folder;
    }

    @Override
    public ResourceLoader create10()
    {
        return new FileResourceLoader(folder);
    }
}
