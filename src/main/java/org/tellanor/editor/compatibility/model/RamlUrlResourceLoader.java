/*
 * Fetches a resource by treating its name as a URL and returning a buffered stream from a
 * connection that prefers RAML. Progress is reported on the monitor given to the constructor, and
 * any failure yields null.
 */
package org.tellanor.editor.compatibility.model;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.tellanor.editor.compatibility.ResourceLoaderCompatibilityWrapper;

public class RamlUrlResourceLoader implements ResourceLoaderCompatibilityWrapper
{

    private final IProgressMonitor monitor;
    public static final String APPLICATION_RAML = "application/raml+yaml";

    public RamlUrlResourceLoader(IProgressMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public InputStream fetchResource(String resourceName)
    {
        InputStream inputStream = null;
        // A canceled monitor skips the fetch, so callers get null, just as when the URL is
        // malformed or the connection fails.
        if (!monitor.isCanceled())
        {
            monitor.subTask("Fetching " + resourceName);
            try
            {
                URL url = new URL(resourceName);
                URLConnection connection = url.openConnection();
                // Asks for RAML first but accepts any type as a fallback.
                connection.setRequestProperty("Accept", APPLICATION_RAML + ", */*");
                inputStream = new BufferedInputStream(connection.getInputStream());
                monitor.worked(1);
            }
            catch (IOException e)
            {
                //Return null
            }
            finally
            {
                // Clears the sub-task label whether the fetch succeeded or threw.
                monitor.subTask("");
            }
        }
        return inputStream;
    }

}
