package org.tellanor.editor.compatibility;

import java.io.File;

import org.tellanor.editor.compatibility.validation.Validator10Wrapper;
import org.tellanor.editor.compatibility.validation.ValidatorWrapper;

/**
 * Creates the RAML validators, fetching includes and libraries through the given factory's loader.
 */
public class RamlCompatibilityService
{
    private final ResourceLoaderFactory resourceLoaderFactory;

    /**
     * Instances are made through loadingFrom only.
     */
    private RamlCompatibilityService(ResourceLoaderFactory resourceLoaderFactory)
    {
        this.resourceLoaderFactory = resourceLoaderFactory;
    }

    public static RamlCompatibilityService loadingFrom(ResourceLoaderFactory resourceLoaderFactory)
    {
        return new RamlCompatibilityService(resourceLoaderFactory);
    }

    /**
     * @param file the validated file; includes resolve against its folder
     * @param content the text to validate
     * @param ramlLocation the root's URL, when its includes are fetched by URL beside it; an empty
     *            string for a file
     */
    public ValidatorWrapper createValidator(File file, String content, String ramlLocation)
    {
        // An empty ramlLocation makes the file's path the location includes resolve from. Example:
        // "" with /w/api/api.raml gives "/w/api/api.raml". ramlLocation must not be null. Each
        // validator gets its own loader.
        return new Validator10Wrapper(ramlLocation.isEmpty() ? file.getPath() : ramlLocation, content, resourceLoaderFactory.create10());
    }
}
