/*
 * Stand-in for the RAML parser's file loader (not served by any registry): only the members the
 * plug-in calls.
 */
package org.tellanor.v2.api.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Fetches files by a path relative to a base folder, or by an absolute path.
 */
public class FileResourceLoader implements ResourceLoader
{
    private final File base;

    public FileResourceLoader(File base)
    {
        this.base = base;
    }

    @Override
    public InputStream fetchResource(String resourceName)
    {
        File file = new File(resourceName);
        if (!file.isAbsolute())
        {
            file = new File(base, resourceName);
        }
        try
        {
            return file.isFile() ? new FileInputStream(file) : null;
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }
}
