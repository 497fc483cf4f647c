/*
 * Highlights parameters written between << and >>, such as <<path>>. matches checks a candidate
 * and measures it without consuming anything: it reads the start pair, scans allowed characters up
 * to a >> pair, then rewinds and leaves the length in readedCount. evaluate then reads that many
 * characters plus the first one, so the token covers the whole parameter.
 */
package org.tellanor.editor.highlighter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * 
 * This rule handles parameters in keys (words between << >> like <<path>>) and
 * highlights them with the given token.
 * 
 */
public class ParameterRule implements IRule, InnerRule {
	private String startCharRegex = "<<";
	/**
	 * This is placed inside a character class in COMMENTS mode, so its spaces are ignored. The
	 * class also excludes commas, and newlines are rejected separately.
	 */
	private String middleCharRegex = "\\[ \\] ' ! \\w \\s + - / \\. \\\\ \\( \\) \\? \\@ \\$ < = > \\| \\{ \\}";
	private String endCharRegex = ">>";
	/**
	 * Holds the number of characters read after the first one; matches sets it and evaluate uses
	 * it. For <<id>> it ends at 4, so evaluate forwards 5.
	 */
	private int readedCount;
	private IToken token;
	private ScannerMover scannerMover;

	public ParameterRule(IToken parameterToken) {
		token = parameterToken;
	}

	@Override
	public String getStartRegex() {
		return startCharRegex;
	}

	@Override
	public String getEndRegex() {
		return endCharRegex;
	}

	@Override
	public String getMiddleRegex() {
		return middleCharRegex;
	}

	@Override
	public boolean matches(ICharacterScanner scanner, String firstCharacter) {
		int readed = scanner.read();
		if (readed == ICharacterScanner.EOF) {
			scanner.unread();
			return false;
		}
		String startSequence = firstCharacter + (char) readed;
		if (!Pattern.matches(getStartRegex(), startSequence)) {
			scanner.unread();
			return false;
		}
		scannerMover = new ScannerMover(scanner);
		int readedChar = scanner.read();
		readedCount = 2;
		Pattern pattern = Pattern.compile("[" + getMiddleRegex() + "&&[^,]]", Pattern.COMMENTS);
		while (readedChar != ICharacterScanner.EOF) {
			String character = "" + (char) readedChar;
			Matcher matcher = pattern.matcher(character);
			if ('\n' == (char) readedChar || '\r' == (char) readedChar) {
				scannerMover.rewind(readedCount);
				return false;
			}
			if (!matcher.matches()) {
				scannerMover.rewind(readedCount);
				return false;
			} else if (matchEndRegex((char) readedChar, scanner)) {
				scannerMover.rewind(readedCount);
				return true;
			}
			readedChar = scanner.read();
			readedCount++;
		}
		scannerMover.rewind(readedCount);
		return false;
	}

	private boolean matchEndRegex(char readedChar, ICharacterScanner scanner) {
		if ('>' == readedChar) {
			int secondChar = scanner.read();
			String endSequence = "" + readedChar + (char) secondChar;
			scanner.unread();
			if (Pattern.matches(getEndRegex(), endSequence)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public IToken evaluate(ICharacterScanner scanner) {
		int readedChar = scanner.read();
		String firstCharacter = "" + (char) readedChar;
		if (matches(scanner, firstCharacter)) {
			// matches left the scanner just after the first character. Forwarding readedCount+1
			// also consumes the second '>', which matchEndRegex only peeked at.
			scannerMover.forward(readedCount + 1);
			return token;
		}
		scanner.unread();
		return Token.UNDEFINED;
	}

}
