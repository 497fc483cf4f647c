/*
 * Recognizes ordinary keys: a word character, hyphen, underscore or plus, then further key
 * characters, then a colon.
 */
package org.tellanor.editor.highlighter;

import java.util.regex.Pattern;

import org.eclipse.jface.text.rules.IToken;

public class NormalKeyTokenMatcher extends KeyTokenMatcher {

	private Pattern keyPattern = Pattern.compile(KEY_REGEX, Pattern.COMMENTS | Pattern.DOTALL);
	/**
	 * COMMENTS mode drops the spaces in the pattern, so "title: x" matches and the group returns
	 * "title:".
	 */
	private static final String KEY_REGEX = "^([\\w \\- _ +] [\\w \\s \\. \\\\ \\- _ +]*:)\\s*.*";

	public NormalKeyTokenMatcher(IToken keyToken) {
		super(keyToken);
	}

	@Override
	public Pattern getPattern() {
		return keyPattern;
	}
}
