/*
 * Labels outline tree cells. The text comes from getText, and a styler picks the preference colour
 * for resource or method keys. That colour is fetched through the editor's ColorManager, so one
 * Color exists per RGB. The style ranges are set on the cell before the superclass draws it.
 */
package org.tellanor.editor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Labels outline elements with their key name; resource keys ("/users") and HTTP methods are
 * drawn in the editor's colours for them. Also an {@link ILabelProvider}, so pattern filters can
 * match on the name.
 */
public class RAMLStyledLabelProvider extends StyledCellLabelProvider implements ILabelProvider
{
    /**
     * Matched case-sensitively, so "GET" gets no method colour.
     */
    private static final List<String> METHODS = Arrays.asList("get", "post", "put", "delete", "head", "patch", "options", "trace");

    private final ColorManager colorManager;

    public RAMLStyledLabelProvider(ColorManager colorManager)
    {
        this.colorManager = colorManager;
    }

    @Override
    public void update(ViewerCell cell)
    {
        String text = getText(cell.getElement());
        // A null styler leaves the string without style ranges.
        StyledString styledText = new StyledString(text, getStyler(text));
        cell.setText(styledText.getString());
        cell.setStyleRanges(styledText.getStyleRanges());
        super.update(cell);
    }

    @Override
    public String getText(Object element)
    {
        if (element instanceof YAMLUIElement) {
            return ((YAMLUIElement) element).getName();
        }
        // Other values fall back to toString, and null gives an empty label, so getStyler is never
        // given null.
        return element == null ? "" : element.toString();
    }

    @Override
    public Image getImage(Object element)
    {
        return null;
    }

    /**
     * Plain keys get no styler and keep the tree's default colour.
     */
    private StyledString.Styler getStyler(String name)
    {
        // Checked before the methods, so "/get" is coloured as a resource.
        if (name.startsWith("/")) {
            return foreground(RAMLSourceViewerConfiguration.RESOURCE_KEY);
        }
        if (METHODS.contains(name)) {
            return foreground(RAMLSourceViewerConfiguration.METHOD_KEY);
        }
        return null;
    }

    private StyledString.Styler foreground(String preference)
    {
        // The colour is read from the preferences on every update, so a changed preference shows
        // on the next refresh; the ColorManager owns and disposes it.
        final Color color = colorManager.getColor(PreferenceConverter.getColor(Activator.getDefault().getPreferenceStore(),
                preference + RAMLSourceViewerConfiguration.COLOR));
        return new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle)
            {
                textStyle.foreground = color;
            }
        };
    }
}
