package org.tellanor.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Creates colours on demand, keeps one per RGB value and disposes them all at the end.
 */
public class ColorManager
{
    private final Map<RGB, Color> colors = new HashMap<RGB, Color>();

    public Color getColor(RGB rgb)
    {
        Color color = colors.get(rgb);
        if (color == null) {
            color = new Color(Display.getCurrent(), rgb);
            colors.put(rgb, color);
        }
        return color;
    }

    public void dispose()
    {
        for (Color color : colors.values()) {
            color.dispose();
        }
        colors.clear();
    }
}
