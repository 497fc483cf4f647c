package org.tellanor.editor.highlighter;

import java.util.List;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * 
 * This rule handles keys that should be highlighted on the document. In order
 * to highlight them, tokens should be provided via construction to the rule
 * class. If the rule finds matching key, it returns the highlighting setting
 * including the token to be displayed.
 * 
 */
public class KeyRule implements IRule {
	private List<KeyTokenMatcher> keyTokenMatchers;
	private ScannerMover scannerMover;

	public KeyRule(List<KeyTokenMatcher> listIKeyTokenMatcher) {
		keyTokenMatchers = listIKeyTokenMatcher;
	}

	@Override
	public IToken evaluate(ICharacterScanner scanner) {
		String keyString = "";
		scannerMover = new ScannerMover(scanner);
		// A key only counts at the start of a line or after spaces, '-', '{' or '['.
		if (!isAPotentialKey(scanner)) {
			return Token.UNDEFINED;
		}
		// readedCount tracks every read, so a failed match can rewind to the starting position.
		int readedChar = scanner.read();
		int readedCount = 1;
		boolean foundKey = false;
		while (readedChar != ICharacterScanner.EOF) {
			keyString += (char) readedChar;
			if ('\n' == (char) readedChar || '\r' == (char) readedChar) {
				break;
			}
			if (':' == (char) readedChar) {
				foundKey = true;
				// The character after ':' is appended too, so a pattern can require whitespace
				// after the colon.
				keyString += (char) scanner.read();
				readedCount++;
				break;
			}
			readedChar = scanner.read();
			readedCount++;
		}

		if (foundKey) {
			KeyTokenMatcher tokenMatcher = retrieveTokenMatcher(keyString);
			if (tokenMatcher != null)
				return tokenMatcher.getToken();
		}
		// On a match the scanner stays past the colon and the next character, so the token covers
		// them.
		scannerMover.rewind(readedCount);
		return Token.UNDEFINED;
	}

	/**
	 * Checks what precedes the current column on this line, then moves the scanner forward again
	 * to where it started.
	 */
	public boolean isAPotentialKey(ICharacterScanner scanner) {
		int originalColumn = scanner.getColumn();
		if (originalColumn == 0) {
			return true;
		}
		scanner.unread();
		int actualColumn = scanner.getColumn();
		// walk backwards over leading whitespace and list/flow markers
		while (actualColumn >= 0) {
			int readedChar = scanner.read();
			if ((readedChar == ' ' || readedChar == '-' || readedChar == '{' || readedChar == '[') && actualColumn == 0) {
				scannerMover.forward(originalColumn - scanner.getColumn());
				return true;
			}
			if (readedChar != ' ' && readedChar != '-' && readedChar != '{' && readedChar != '[') {
				scannerMover.forward(originalColumn - scanner.getColumn());
				return false;
			}
			// Steps back over the character just read and one more.
			scannerMover.rewind(2);
			actualColumn = scanner.getColumn();
		}
		scannerMover.forward(originalColumn - scanner.getColumn()); // column 0
		return true;

	}

	/**
	 * The first matcher with a non-blank capture wins, so list order sets priority.
	 */
	public KeyTokenMatcher retrieveTokenMatcher(String keyString) {
		for (KeyTokenMatcher tokenMatcher : keyTokenMatchers) {
			String key = tokenMatcher.matches(keyString);
			if (!key.trim().isEmpty()) {
				return tokenMatcher;
			}
		}
		return null;
	}
}
