package org.tellanor.editor.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.tellanor.editor.RAMLDocumentNode;
import org.tellanor.editor.RAMLLog;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeId;

public enum UiUtils {
	INSTANCE;

	/**
	 * Private class to compare {@link Position} objects by how closely they
	 * surround a given text position
	 */
	private class SmallPositionContainer implements Comparator<Position> {

		private Position textPosition;

		public SmallPositionContainer(Position position) {
			this.textPosition = position;
		}

		@Override
		public int compare(Position aPosition, Position anotherPosition) {

			// Get the positions for the several elements
			int aPositionStartOffset = aPosition.getOffset();
			// Each position spans [offset, offset + length); the comparator ranks by how little a
			// position overhangs the text position on each side.
			int aPositionEndOffset = aPosition.getOffset() + aPosition.getLength();
			int anotherPositionStartOffset = anotherPosition.getOffset();
			int anotherPositionEndOffset = anotherPosition.getOffset() + anotherPosition.getLength();
			int textPositionEndOffset = this.textPosition.getOffset() + this.textPosition.getLength();

			// Calculate the distances between each position and the
			// text position
			int firstDifferenceBetweenStartOffsets = this.textPosition.getOffset() - aPositionStartOffset;
			// Both differences are non-negative when the position encloses the text position, so
			// smaller means a tighter fit.
			int firstDifferenceBetweenEndOffsets = aPositionEndOffset - textPositionEndOffset;
			int secondDifferenceBetweenStartOffsets = this.textPosition.getOffset() - anotherPositionStartOffset;
			int secondDifferenceBetweenEndOffsets = anotherPositionEndOffset - textPositionEndOffset;

			// The position closer to the text position comes first; enclosing positions are nested,
			// so the inner one is at least as close on both sides.
			if (firstDifferenceBetweenStartOffsets == secondDifferenceBetweenStartOffsets
					&& firstDifferenceBetweenEndOffsets == secondDifferenceBetweenEndOffsets)
				return 0;
			else if (firstDifferenceBetweenStartOffsets <= secondDifferenceBetweenStartOffsets
					&& firstDifferenceBetweenEndOffsets <= secondDifferenceBetweenEndOffsets)
				return -1;
			else
				return 1;
		}

	}

	// SnakeYaml parser used to compose nodes from the RAML document content
	private Yaml yamlParser = new Yaml();

	public IProject getProjectForSelection(IStructuredSelection selection) throws CoreException {
		Object selected = selection.getFirstElement();

		if (selected != null) {
			IProject selectedProject = null;

			if (selected instanceof IJavaElement) {
				selectedProject = ((IJavaElement) selected).getJavaProject().getProject();
			} else if (selected instanceof IResource) {

				selectedProject = ((IResource) selected).getProject();
			}

			if (selectedProject != null && selectedProject.isAccessible()) {
				return selectedProject;
			}
		}
		return null;
	}

	public void openEditorForFile(final IFile file) throws PartInitException {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
		IDE.openEditor(page, file, true);
		BasicNewResourceWizard.selectAndReveal(file, workbench.getActiveWorkbenchWindow());
	}

	public static Set<TextEditor> getOpenTextEditors() {
		return getOpenTextEditors(new IEditorFilter() {

			@Override
			public void addIfMatches(Set<TextEditor> editors, IWorkbenchPart part) {
				if (applies(part)) {
					editors.add((TextEditor) part);
				}
			}

			@Override
			public boolean applies(IWorkbenchPart part) {
				return part instanceof TextEditor;
			}
		});
	}

	public static Set<TextEditor> getOpenTextEditors(IEditorFilter filter) {
		Set<TextEditor> editors = new HashSet<TextEditor>();
		for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			IWorkbenchPage activePage = workbenchWindow.getActivePage();
			if (activePage == null) {
				continue;
			}

			for (IEditorReference editorRef : activePage.getEditorReferences()) {
				IWorkbenchPart part = editorRef.getPart(false);
				filter.addIfMatches(editors, part);
			}
		}
		return editors;
	}

	public boolean isAnExpandableElement(IDocument document, Position position) {
		int annotationOffset = position.getOffset();
		try {
			int annotationStartLine = document.getLineOfOffset(annotationOffset);

			// Offset where the starting line ends, line delimiter included; if the position's text,
			// without the white space that trails it, reaches beyond it, the element spans several
			// lines and can be folded.
			int endOfStartLineOffset = document.getLineOffset(annotationStartLine) + document.getLineLength(annotationStartLine);
			String text = document.get(annotationOffset, position.getLength());
			if (endOfStartLineOffset < annotationOffset + text.stripTrailing().length()) {
				return true;
			}

			return false;
		} catch (BadLocationException e) {
			// This shouldn't ever happen so will be marked as not expandable
			// annotation
			RAMLLog.logException(e);
			return false;
		}

	}

	/**
	 * Widens a multi-line, non-scalar element so it starts at the beginning of the line above it,
	 * where its key sits. Scalars are returned unchanged.
	 */
	private Position calculateRealPositionForElement(IDocument document, Position position) throws BadLocationException {

		String nodeContent = document.get(position.getOffset(), position.getLength());
		Node node = retrieveNode(nodeContent);
		if (node != null && node.getNodeId() == NodeId.scalar) {
			return position;
		}

		// Get where the node starts
		int positionOffset = position.getOffset();
		int currentLine = document.getLineOfOffset(positionOffset);

		int currentLineOffset = document.getLineOffset(currentLine);
		// Indentation of the element on its own line, added back so the widened position still
		// ends where the original did.
		int marginWidth = positionOffset - currentLineOffset;

		// Assumes the element does not start on the first line; line -1 makes getLineOffset throw
		// BadLocationException.
		int realLine = currentLine - 1;
		int realLineOffset = document.getLineOffset(realLine);
		int realLineLength = document.getLineLength(realLine);

		// For example, with the previous line at offset 10 and 8 long including its newline, and
		// the element at column 4 with length 30, the result is offset 10 and length 30 + 8 + 4 =
		// 42.
		return new Position(realLineOffset, position.getLength() + realLineLength + marginWidth);

	}

	/**
	 * Returns null for any content SnakeYaml cannot compose, so callers must treat null as "not a
	 * node" rather than an error.
	 */
	public Node retrieveNode(String nodeContent) throws BadLocationException {

		// Get the selected content
		Node node = null;

		try {

			node = yamlParser.compose(new StringReader(nodeContent));
		} catch (Exception e) {
			// Content that can't be parsed has no node
			return null;
		}

		return node;
	}

	public List<Position> retrieveExpandableElements(IDocument document, List<Position> positions)
			throws BadLocationException {

		List<Position> realPositions = new ArrayList<Position>();

		for (Position position : positions) {
			if (INSTANCE.isAnExpandableElement(document, position)) {
				Position newPosition = INSTANCE.calculateRealPositionForElement(document, position);
				realPositions.add(newPosition);
			}
		}

		return realPositions;
	}

	public RAMLDocumentNode retrieveNodeToReplaceFromSelection(IDocument currentDocument, TextSelection textSelection)
			throws BadLocationException {

		try {
			// First we have to look up the positions of the document that
			// specify a raml element, these are kept under a fixed category
			Position[] positions = currentDocument.getPositions("_____YAML_Element");

			List<Position> possiblePositions = new ArrayList<Position>();
			// Check which positions contains the selected text
			for (Position position : positions) {
				if (nodeContainsTextSelection(position, textSelection)) {
					possiblePositions.add(position);
				}
			}

			// We compare the positions with the text selection to know
			// which one has a small difference between its startoffset and
			// endoffset
			Collections.sort(possiblePositions,
					new SmallPositionContainer(new Position(textSelection.getOffset(), textSelection.getLength())));

			// No stored position encloses the selection
			if (possiblePositions.isEmpty()) {
				return null;
			}
			Position smallestContainerNode = possiblePositions.get(0);
			RAMLDocumentNode possibleNode = generatePossibleNode(currentDocument, smallestContainerNode);

			Node node = possibleNode.getNode();
			// A scalar is replaced in place using the tightest enclosing position.
			if (node != null && node.getNodeId() == NodeId.scalar) {
				return new RAMLDocumentNode(node, possibleNode.getPosition(), possibleNode.getNodeContent());
			}

			// We get the position of the selection to compare it with which
			// node is after of it
			Position textSelectionPosition = new Position(textSelection.getOffset(), textSelection.getLength());
			// Otherwise the first stored position that starts after the selection is taken, in the
			// order the document returns them.
			Position positionToReplace = retrievePositionAfter(Arrays.asList(positions), textSelectionPosition);

			// No node found...
			if (positionToReplace == null) {
				return null;
			}

			possibleNode = generatePossibleNode(currentDocument, positionToReplace);

			// A multi-line position is reshaped by parsePosition before it is returned.
			positionToReplace = parsePosition(currentDocument, possibleNode.getPosition());

			node = possibleNode.getNode();

			return new RAMLDocumentNode(node, positionToReplace, possibleNode.getNodeContent());
		} catch (BadPositionCategoryException e) {

			return null;
		}

	}

	private RAMLDocumentNode generatePossibleNode(IDocument currentDocument, Position nodePosition)
			throws BadLocationException {
		String nodeContent = currentDocument.get(nodePosition.getOffset(), nodePosition.getLength());

		// A multi-line scalar has the form "key: value" with the value on later lines; the first
		// line is dropped so only the value is parsed.
		if (isIrregularScalarNode(nodeContent)) {
			// We have to remove the space and key from the selection
			// (key: scalarContent)
			nodeContent = parseIrregularScalarNodeContent(nodeContent);
			// Remove spaces from the begining
			String pattern = "(\\s*)(.)";
			// Strips only the leading whitespace of the first remaining line; the regex needs at
			// least one character after it.
			nodeContent = nodeContent.replaceFirst(pattern, "$2");

			// Shortened by one character, matching the newline parseIrregularScalarNodeContent
			// appends to its last line.
			nodePosition = new Position(nodePosition.getOffset(), nodePosition.getLength() - 1);

		} else {
			// Parse the node content to remove the extra tabs
			nodeContent = removeTabsFromNodeContent(currentDocument, nodePosition.getOffset(), nodeContent);
		}

		Node node = retrieveNode(nodeContent);
		return new RAMLDocumentNode(node, nodePosition, nodeContent);
	}

	private Position parsePosition(IDocument currentDocument, Position position) throws BadLocationException {

		// Get the line of the begin and end of the selected content
		int lineOfStart = currentDocument.getLineOfOffset(position.getOffset());
		// The end offset is exclusive, so a position ending right after a newline already counts
		// as the next line.
		int lineOfEnd = currentDocument.getLineOfOffset(position.getOffset() + position.getLength());
		if (lineOfStart != lineOfEnd) {

			int endOfNodeOffset = position.getOffset() + position.getLength();
			// The position we have is bad
			int lineOfEndOfNode = currentDocument.getLineOfOffset(endOfNodeOffset);
			int lineLenght = currentDocument.getLineLength(lineOfEndOfNode);
			int lineStartOffset = currentDocument.getLineOffset(lineOfEndOfNode);

			int startLineOfNode = currentDocument.getLineOfOffset(position.getOffset());

			int startOfIncludeSentenceOffset = 0;
			int realEndOfNodeLenght = 0;

			// The end offset is not the last character of its line, so the previous line is taken
			// as the end and the start moves back to the delimiter before the start line.
			if (lineLenght + lineStartOffset - 1 != endOfNodeOffset)
			{
				lineOfEndOfNode--;
				lineLenght = currentDocument.getLineLength(lineOfEndOfNode);
				realEndOfNodeLenght = currentDocument.getLineOffset(lineOfEndOfNode) + lineLenght - 1;
				startOfIncludeSentenceOffset = currentDocument.getLineOffset(startLineOfNode) - 1;
			}
			else
			{
				// The end sits on the last character of its line, so the start moves to just
				// before the delimiter at the end of the start line, assuming a one-character
				// delimiter.
				startOfIncludeSentenceOffset =  currentDocument.getLineOffset(startLineOfNode) + currentDocument.getLineLength(startLineOfNode) - 2;
				realEndOfNodeLenght = currentDocument.getLineOffset(lineOfEndOfNode) + lineLenght - 1;
			}
			return new Position(startOfIncludeSentenceOffset,
					realEndOfNodeLenght - startOfIncludeSentenceOffset);
		} else {
			return position;
		}
	}

	private boolean isIrregularScalarNode(String nodeContent) {
		// It's a scalar node with more that one line
		try {
			Node node = retrieveNode(nodeContent);
			if (node == null || node.getNodeId() != NodeId.scalar) {
				return false;
			}

			// Check if the content has two lines
			String[] lines = nodeContent.split("\n");
			if (lines.length <= 1) {
				return false;
			}
		} catch (BadLocationException e) {
			return false;
		}

		return true;

	}
	
	private String parseIrregularScalarNodeContent(String nodeContent)
	{
		String[] lines = nodeContent.split("\n");
		StringBuilder stringBuilder = new StringBuilder();
		// Skips line 0, the key, and adds a newline after every remaining line, the last one
		// included.
		for (int i = 1 ; i < lines.length ; i++)
		{
			String line = lines[i];
			stringBuilder.append(line);
			stringBuilder.append("\n");
		}
		return stringBuilder.toString();
	}

	public String removeTabsFromNodeContent(IDocument currentDocument, int firstLineOffset, String nodeContent)
			throws BadLocationException {
		// First we count the spaces and tabs of the node content
		int lineOfOffset = currentDocument.getLineOfOffset(firstLineOffset);
		int lineOffset = currentDocument.getLineOffset(lineOfOffset);
		// Indentation of the first line, from the start of its line to the node offset, is taken
		// as the indentation to remove from every following line.
		int countSpaces = firstLineOffset - lineOffset;

		// Get the lines
		String[] lines = nodeContent.split("\n");

		StringBuilder stringBuilder = new StringBuilder();
		// The first line is already cut at the node offset, so it is kept as it is.
		stringBuilder.append(lines[0]);
		stringBuilder.append("\n");

		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];

			// Lines no longer than the indentation, including blank lines, are dropped rather than
			// trimmed.
			if (line.length() > countSpaces) {
				stringBuilder.append(line.substring(countSpaces));
				stringBuilder.append("\n");
			}
		}

		return stringBuilder.toString();

	}

	private Position retrievePositionAfter(List<Position> positions, Position position) {

		for (Position afterPosition : positions) {
			if (afterPosition.getOffset() > position.getOffset()) {
				return afterPosition;
			}
		}

		return null;
	}

	public boolean nodeContainsTextSelection(Position position, TextSelection textSelection) {
		// We check if the node is before the begining of the selection and
		// after the end of the selection

		int startPositionOffset = position.getOffset();
		int endPositionOffset = position.getOffset() + position.getLength();
		int textSelectionStartOffset = textSelection.getOffset();
		int textSelectionEndOffset = textSelection.getOffset() + textSelection.getLength();

		// Inclusive on both ends, so a position matching the selection exactly, or a zero-length
		// selection at its edge, counts as contained.
		if (startPositionOffset <= textSelectionStartOffset && endPositionOffset >= textSelectionEndOffset) {
			return true;
		} else {
			return false;
		}
	}

	public static Map<IFile, IDocument> getOpenRamlFiles() {
		return Maps.filterKeys(getOpenFiles(getOpenTextEditors(new NotPolicyEditorFilter())), new Predicate<IFile>() {

			@Override
			public boolean apply(IFile file) {
				return FileUtils.VALID_EXTENSIONS.contains(file.getFileExtension());
			}
		});
	}

	public static Map<IFile, IDocument> getOpenFiles() {
		return getOpenFiles(getOpenTextEditors(new DefaultTextEditorFilter()));
	}

	public static Map<IFile, IDocument> getOpenFiles(Set<TextEditor> openTextEditors) {
		Map<IFile, IDocument> files = new HashMap<IFile, IDocument>();
		for (TextEditor editor : openTextEditors) {
			// Editors whose input does not adapt to IFile (a file outside the workspace) are left out.
			IFile file = editor.getEditorInput().getAdapter(IFile.class);
			if (file == null) {
				continue;
			}
			IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			// Two editors on the same file leave only one entry, whichever comes last in the set's
			// iteration order.
			files.put(file, document);
		}
		return files;
	}

	public static Map<IFile, IDocument> getOpenPolicyFiles() {
		return Maps.filterKeys(getOpenFiles(getOpenTextEditors(new OnlyPolicyEditorFilter())), new Predicate<IFile>() {

			@Override
			public boolean apply(IFile file) {
				try {
					return FileUtils.VALID_EXTENSIONS.contains(file.getFileExtension())
							&& file.getProject().hasNature("org.mule.tooling.core.muleCustomPolicyNature");
				} catch (CoreException e) {
					return false;
				}
			}
		});
	}

}
