/*
 * Builds completion proposals for a policy YAML document at the caret. It hands the whole document
 * text to a YamlPoliciesSuggesterWrapper, then asks each returned suggestion for a proposal,
 * passing the text typed on the caret's line. Any exception is logged to the plug-in log and the
 * request yields NO_COMPLETIONS instead of failing.
 */
package org.tellanor.editor.policies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.tellanor.editor.Activator;
import org.tellanor.editor.codecompletion.RamlContentAssistProcessor;
import org.tellanor.editor.compatibility.codecompletion.SuggesterWrapper;
import org.tellanor.editor.compatibility.codecompletion.SuggestionWrapper;

public class YamlContentAssistProcessor extends RamlContentAssistProcessor
{

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
    {
        try
        {
            IDocument document = viewer.getDocument();
            int lineOfOffset = document.getLineOfOffset(offset);

            // textOfCurrentLine runs from the start of the caret's line up to the caret; e.g. a
            // line starting at 40 with the caret at 46 gives the six characters before the caret.
            int lineOffset = document.getLineOffset(lineOfOffset);
            String textOfCurrentLine = document.get(lineOffset, offset - lineOffset);

            // A new suggester is built for each request from the full current text, so proposals
            // reflect unsaved edits.
            SuggesterWrapper suggester = new YamlPoliciesSuggesterWrapper(document.get());
            List<SuggestionWrapper> suggestions = suggester.suggest(offset);

            List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
            for (SuggestionWrapper suggestion : suggestions)
            {
                // Proposals keep the order of the suggestions; an empty suggestion list gives an
                // empty array rather than NO_COMPLETIONS.
                ICompletionProposal completionProposal = suggestion.getCompletionProposal(textOfCurrentLine, offset);
                result.add(completionProposal);
            }

            return result.toArray(new ICompletionProposal[result.size()]);
        }
        catch (Exception e)
        {
            Activator.getDefault()
                     .getLog()
                     .log(new Status(IStatus.ERROR, "org.tellanor.editor",
                                     "Got an error while getting suggestions for RAML", e));
        }

        return NO_COMPLETIONS;
    }
}
