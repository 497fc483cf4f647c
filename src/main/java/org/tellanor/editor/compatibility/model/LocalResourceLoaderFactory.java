/*
 * Builds the resource loaders for the two parser APIs. Each combines a class-path loader with a
 * file loader rooted at the relative path ".".
 */
package org.tellanor.editor.compatibility.model;

import org.tellanor.editor.compatibility.ResourceLoaderFactory;
import org.tellanor.v2.api.loader.ClassPathResourceLoader;
import org.tellanor.v2.api.loader.CompositeResourceLoader;
import org.tellanor.v2.api.loader.FileResourceLoader;
import org.tellanor.v2.api.loader.ResourceLoader;

public class LocalResourceLoaderFactory implements ResourceLoaderFactory
{
    @Override
    public ResourceLoader create10()
    {
        // The loader types come from the v2 API package imported above, and this method returns
        // that package's ResourceLoader.
        return new CompositeResourceLoader(new ClassPathResourceLoader(), new FileResourceLoader("."));
    }

    @Override
    public org.tellanor.parser.loader.ResourceLoader create08()
    {
        // The fully qualified names avoid a clash with the v2 loader classes imported under the
        // same simple names. The pairing is the same as in create10.
        return new org.tellanor.parser.loader.CompositeResourceLoader(new org.tellanor.parser.loader.ClassPathResourceLoader(), new org.tellanor.parser.loader.FileResourceLoader("."));
    }
}
