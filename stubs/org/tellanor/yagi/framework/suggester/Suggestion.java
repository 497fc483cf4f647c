/*
 * Stand-in for the YAML grammar framework's suggestion (not served by any registry): one proposed
 * key with the text to insert.
 */
package org.tellanor.yagi.framework.suggester;

public class Suggestion
{
    private final String label;
    private final String description;
    private final String value;
    private final String prefix;

    public Suggestion(String label, String description, String value, String prefix)
    {
        this.label = label;
        this.description = description;
        this.value = value;
        this.prefix = prefix;
    }

    public String getLabel()
    {
        return label;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The text to insert, e.g. {@code "title: "}.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * The text that goes before the value: a line break and indentation when the value starts a
     * new mapping below the caret's line, otherwise empty.
     */
    public String getPrefix()
    {
        return prefix;
    }
}
