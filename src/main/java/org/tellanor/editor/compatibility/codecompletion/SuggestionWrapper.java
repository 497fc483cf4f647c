/*
 * Contract for turning one suggestion into an Eclipse completion proposal for the current line.
 */
package org.tellanor.editor.compatibility.codecompletion;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public interface SuggestionWrapper
{
    ICompletionProposal getCompletionProposal(String textOfCurrentLine, int offset);
}
