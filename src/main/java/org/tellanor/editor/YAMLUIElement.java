package org.tellanor.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Position;

/**
 * One key of a YAML document as shown in the outline: its name, the range from the key to the
 * end of its value, and the keys nested in the value.
 */
public class YAMLUIElement
{
    public List<YAMLUIElement> children = new ArrayList<YAMLUIElement>();
    public YAMLUIElement parent;
    private final String name;
    private final Position position;

    public YAMLUIElement(String name, Position position, YAMLUIElement parent)
    {
        this.name = name;
        this.position = position;
        this.parent = parent;
    }

    public String getName()
    {
        return name;
    }

    public Position getPosition()
    {
        return position;
    }
}
