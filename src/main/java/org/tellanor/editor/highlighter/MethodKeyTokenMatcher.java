/*
 * Recognizes HTTP method keys such as get: or post: followed by any text, and hands back the
 * method token for them.
 */
package org.tellanor.editor.highlighter;

import java.util.regex.Pattern;

import org.eclipse.jface.text.rules.IToken;

public class MethodKeyTokenMatcher extends KeyTokenMatcher {
	private Pattern methodPattern = Pattern.compile(METHOD_REGEX, Pattern.COMMENTS | Pattern.DOTALL);
	/**
	 * The group captures the method name with its colon, so "post: x" yields "post:"; DOTALL lets
	 * the trailing .* cross line breaks.
	 */
	private static final String METHOD_REGEX = "(\\s?get:|post:|put:|delete:|head:|patch:|options:|trace:)\\s*.*";

	public MethodKeyTokenMatcher(IToken methodToken) {
		super(methodToken);
	}

	@Override
	public Pattern getPattern() {
		return methodPattern;
	}

}
