package org.tellanor.editor.highlighter;

import org.eclipse.jface.text.rules.ICharacterScanner;

/**
 * 
 * Basic definition of the inner parts of the document
 * 
 */
public interface InnerRule {

	public String getStartRegex();

	public String getEndRegex();

	public String getMiddleRegex();

	/**
	 * firstCharacter has already been read by the caller; implementations read whatever follows it
	 * from the scanner.
	 */
	public boolean matches(ICharacterScanner scanner, String firstCharacter);
}
