package org.tellanor.editor;

/**
 * Class with a single String constant for use in the Eclipse plugin.
 */
public class ContentTypeIdForYaml
{
    /**
     * Internal string describing yaml source.
     */
    public static final String CONTENT_TYPE_ID_YAML = getConstantString();

    /**
     * Private constructor to prevent instantiation.
     */
    private ContentTypeIdForYaml()
    {

    }

    /**
     * Returns the content type id used for yaml source.
     */
    static String getConstantString()
    {
        // Returned from a method so the field is not a compile-time constant and callers read it
        // at runtime.
        return "org.tellanor.editor.yamlsource";
    }
}
