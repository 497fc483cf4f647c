/*
 * Turns the rest of a line containing !include into one hyperlink to the included file. A link is
 * made only when the hovered offset falls at or after the path's start. It returns null when there
 * is no link or the offset is invalid.
 */
package org.tellanor.editor.hyperlink;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.tellanor.editor.RAMLLog;

public class RAMLFileHyperlinkDetector implements IHyperlinkDetector {

	private static final String INCLUDE_KEYWORD = "!include";
	private IFile rootFile;

	public RAMLFileHyperlinkDetector(IFile rootFile) {
		this.rootFile = rootFile;
	}

	@Override
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
		IDocument document = textViewer.getDocument();
		int offset;
		IRegion lineInfo;
		String line;
		try {
			offset = region.getOffset();
			lineInfo = document.getLineInformationOfOffset(offset);
			line = document.get(lineInfo.getOffset(), lineInfo.getLength());
		} catch (BadLocationException ex) {
			RAMLLog.logException(ex);
			return null;
		}

		int includeIndex = line.indexOf(INCLUDE_KEYWORD);
		// Skips the keyword and one separator character. For "  x: !include a.raml", indexOf gives
		// 5, so the path starts at 5+8+1=14.
		int beginningOfIncludedFile = includeIndex + INCLUDE_KEYWORD.length() + 1;
		int includedFileOffset = lineInfo.getOffset() + beginningOfIncludedFile;

		// A line without the keyword gives -1 here and is rejected. Offsets on or before the
		// keyword and its separator also yield no link.
		if (includeIndex >= 0 && offset >= includedFileOffset) {
			int end = line.length();
			// The region spans to the end of the line, untrimmed, while the link receives the
			// trimmed path.
			String text = line.substring(beginningOfIncludedFile, end);
			IRegion hyperlinkRegion = new Region(includedFileOffset, text.length());
			return new IHyperlink[] { new RAMLFileHyperlink(rootFile, hyperlinkRegion, text.trim()) };
		}

		return null;
	}

}
