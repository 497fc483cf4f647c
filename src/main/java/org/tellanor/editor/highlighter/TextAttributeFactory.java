/*
 * Builds a TextAttribute from four preference keys. Three booleans set the bold, italic and
 * underline bits of a style mask, and one RGB preference gives the foreground color; the
 * background stays null.
 */
package org.tellanor.editor.highlighter;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.tellanor.editor.ColorManager;

/**
 * 
 * Creates text attributes used for displaying the document from the
 * preference store settings.
 * 
 */
public enum TextAttributeFactory {

	/**
	 * Single enum constant, so one factory and one ColorManager serve every caller.
	 */
	INSTANCE;

	private ColorManager colorManager = new ColorManager();

	public TextAttribute createTextAttribute(IPreferenceStore store,
			String colorPrefs, String boldPrefs, String italicPrefs,
			String underlinePrefs) {

		// Style bits are OR-ed together, so any mix of bold, italic and underline can be combined,
		// and 0 means plain text.
		int style = 0;

		boolean isBold = store.getBoolean(boldPrefs);
		if (isBold) {
			style |= SWT.BOLD;
		}

		boolean isItalic = store.getBoolean(italicPrefs);
		if (isItalic) {
			style |= SWT.ITALIC;
		}

		boolean isUnderline = store.getBoolean(underlinePrefs);
		if (isUnderline) {
			style |= TextAttribute.UNDERLINE;
		}

		RGB colorRGB = PreferenceConverter.getColor(store, colorPrefs);
		return new TextAttribute(
				colorManager.getColor(colorRGB), null, style);
	}

}
