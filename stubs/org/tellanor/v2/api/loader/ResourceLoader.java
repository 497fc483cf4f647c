/*
 * Stand-in for the RAML parser's resource loader interface (not served by any registry): only the
 * member the plug-in calls.
 */
package org.tellanor.v2.api.loader;

import java.io.InputStream;

public interface ResourceLoader
{
    /**
     * The resource's content, or null when this loader cannot find it.
     */
    InputStream fetchResource(String resourceName);
}
