/*
 * Pairs a subclass-supplied regex with a highlighting token; matches returns the pattern's first
 * capture group when the whole key string matches, and an empty string otherwise.
 */
package org.tellanor.editor.highlighter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.rules.IToken;

public abstract class KeyTokenMatcher {

	private IToken token;

	public KeyTokenMatcher(IToken token) {
		this.token = token;
	}

	public String matches(String keyString) {
		Matcher matcher = getPattern().matcher(keyString);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return "";
	}

	public IToken getToken() {
		return token;
	}

	public abstract Pattern getPattern();

}
