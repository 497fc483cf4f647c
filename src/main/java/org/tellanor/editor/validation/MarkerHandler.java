/*
 * Turns one validation result into problem markers, either on the root file or on included files
 * that the result names. createMarkers picks the path: include results are walked entry by entry,
 * and other results become a single marker on the root file. markFile sets severity, message and
 * position, turning line and column pairs into character offsets when the file is open in an
 * editor. Every marked file is appended to the static markedFiles list, which
 * RAMLValidator.deleteMarkers later drains to clear those markers.
 */
package org.tellanor.editor.validation;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.tellanor.editor.compatibility.validation.ErrorInfoWrapper;
import org.tellanor.editor.compatibility.validation.ValidationResultWrapper;
import org.tellanor.editor.util.FileUtils;
import org.tellanor.editor.util.UiUtils;

public class MarkerHandler
{

    private final IFile rootFile;
    private final ValidationResultWrapper rootValidationResult;
    /**
     * Shared by all instances and by RAMLValidator. Each markFile call appends, so a file marked
     * twice is listed twice. deleteMarkers removes an entry only once that file's markers are
     * gone.
     */
    public static final List<IFile> markedFiles = new ArrayList<IFile>();

    public MarkerHandler(final IFile rootFile, ValidationResultWrapper validationResult)
    {
        this.rootFile = rootFile;
        rootValidationResult = validationResult;
    }

    public void createMarkers() throws CoreException, IOException, URISyntaxException
    {
        // An include result carries one entry per problem, possibly spread over several files. Any
        // other result marks only the root file, with its own message and error info.
        if (rootValidationResult.isInclude())
        {
            createMarkersOnIncludeContext();
        }
        else
        {
            markFile(rootFile, rootValidationResult.getMessage(), rootValidationResult.getErrorInfo());
        }
    }

    private void createMarkersOnIncludeContext() throws JavaModelException, CoreException, IOException, URISyntaxException
    {
        String message = rootValidationResult.getMessage();
        Iterator<ErrorInfoWrapper> iterator = rootValidationResult.validationIterator();
        while (iterator.hasNext())
        {
            final ErrorInfoWrapper errorInfo = iterator.next();
            final String includedName = errorInfo.getIncludeName();
            if (!StringUtils.isEmpty(includedName))
            {
                markIncludedResource(includedName, message, errorInfo);
                // The message is replaced only after the current include has been marked, so it
                // describes that include for the entries that follow. Example: entries [include
                // "a.raml", no include] mark a.raml with the original message, then mark the root
                // file with "The included resource a.raml contains errors".
                message = new StringBuilder("The included resource ").append(errorInfo.getIncludeName()).append(" contains errors").toString();
            }
            else if(!message.isEmpty())
            {
                markFile(rootFile, message, errorInfo);
            }
        }
    }

    private void markIncludedResource(String resourceName, String message, ErrorInfoWrapper errorInfo) throws JavaModelException, CoreException, IOException, URISyntaxException
    {
        // If the include cannot be resolved in the root file's project, the entry leaves no marker
        // at all.
        final IFile includedFile = FileUtils.INSTANCE.retrieveIncludeFile(rootFile.getProject(), resourceName);
        if (includedFile != null && !message.isEmpty())
        {
            markFile(includedFile, message, errorInfo);
        }
    }

    private void markFile(final IFile markedFile, final String message, final ErrorInfoWrapper errorInfo) throws CoreException
    {
        final IMarker marker = markedFile.createMarker(ValidationService.MARKER_ID);
        final int startLineNumber = errorInfo.getStartLine();
        final int endLineNumber = errorInfo.getEndLine();
        marker.setAttribute(IMarker.SEVERITY, errorInfo.getSeverity());
        marker.setAttribute(IMarker.MESSAGE, message);
        final int startMark = errorInfo.getStartColumn();
        final int endMark = errorInfo.getEndColumn();
        if (startMark >= 0 && endMark >= 0)
        {
            marker.setAttribute(IMarker.LINE_NUMBER, startLineNumber);
            int startLineOffSet;
            try
            {
                startLineOffSet = getLineOffSet(markedFile, startLineNumber);
            }
            catch (BadLocationException e)
            {
                // A line outside the document falls back to offset 0, so the column is then
                // counted from the start of the file.
                startLineOffSet = 0;
            }
            marker.setAttribute(IMarker.CHAR_START, startLineOffSet + startMark);
            int endLineOffSet;
            try
            {
                endLineOffSet = getLineOffSet(markedFile, endLineNumber);
            }
            catch (BadLocationException e)
            {
                endLineOffSet = 0;
            }
            marker.setAttribute(IMarker.CHAR_END, endLineOffSet + endMark);
        }
        else if (startLineNumber >= 0)
        {
            marker.setAttribute(IMarker.LINE_NUMBER, startLineNumber);
        }
        else
        {
            // With no usable position at all, the marker lands on the first line.
            marker.setAttribute(IMarker.LINE_NUMBER, 1);
        }
        markedFiles.add(markedFile);
    }

    private int getLineOffSet(IFile markedFile, int lineNumber) throws BadLocationException
    {
        // Offsets come only from documents open in an editor. A closed file yields 0, just like
        // the BadLocationException fallback. Line numbers are 1-based, hence the minus one.
        final IDocument document = UiUtils.getOpenFiles().get(markedFile);
        if (document != null)
        {
            return document.getLineOffset(lineNumber - 1);
        }
        return 0;
    }

}
