/*
 * Recognizes resource keys: a slash, an optional brace-wrapped name, a colon, then at least one
 * whitespace character.
 */
package org.tellanor.editor.highlighter;

import java.util.regex.Pattern;

import org.eclipse.jface.text.rules.IToken;

public class ResourceKeyTokenMatcher extends KeyTokenMatcher {

	private Pattern resourcePattern = Pattern.compile(RESOURCE_REGEX, Pattern.COMMENTS | Pattern.DOTALL);
	/**
	 * "/users: x" matches and returns "/users:"; "/users:x" fails because of the required
	 * whitespace after the colon.
	 */
	private static final String RESOURCE_REGEX = "(\\s*/\\{?[\\w \\s \\. \\\\ \\- _ +]*\\}?:)\\s.*";

	public ResourceKeyTokenMatcher(IToken resourceToken) {
		super(resourceToken);
	}

	@Override
	public Pattern getPattern() {
		return resourcePattern;
	}
}
