/*
 * Steps a character scanner forward by reading, or back by unreading, a given number of
 * characters; the characters read are discarded, and zero or negative counts do nothing.
 */
package org.tellanor.editor.highlighter;

import org.eclipse.jface.text.rules.ICharacterScanner;

/**
 * 
 * Helper class to move a scanner without affecting others.
 * 
 */
public class ScannerMover {
	private ICharacterScanner scanner;

	public ScannerMover(ICharacterScanner scanner) {
		this.scanner = scanner;
	}

	public void forward(int stepsForward) {
		for (int i = 0; i < stepsForward; i++) {
			scanner.read();
		}
	}

	public void rewind(int stepsBack) {
		for (int i = 0; i < stepsBack; i++) {
			scanner.unread();
		}
	}
}
