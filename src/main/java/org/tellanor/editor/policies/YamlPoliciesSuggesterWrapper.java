/*
 * Adapts YamlPolicySuggester to the editor's SuggesterWrapper and SuggestionWrapper interfaces.
 * suggest runs the suggester over the stored document text and wraps each result together with the
 * shared Suggestions object, whose replace word every wrapper uses to place its proposal.
 * Suggestions whose value starts with the resource or annotation placeholder become template
 * proposals where the name part is an editable variable; all others become plain completion
 * proposals.
 */
package org.tellanor.editor.policies;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.mule.policies.model.impl.YamlPolicySuggester;
import org.tellanor.editor.codecompletion.CompletionTemplate;
import org.tellanor.editor.codecompletion.TemplateCompletionProposal;
import org.tellanor.editor.compatibility.codecompletion.SuggesterWrapper;
import org.tellanor.editor.compatibility.codecompletion.SuggestionWrapper;
import org.tellanor.yagi.framework.suggester.Suggestion;
import org.tellanor.yagi.framework.suggester.Suggestions;

public class YamlPoliciesSuggesterWrapper implements SuggesterWrapper
{

    /**
     * Document text captured at construction; suggest works on this snapshot, not on later edits.
     */
    private String content;

    public YamlPoliciesSuggesterWrapper(String content)
    {
        this.content = content;
    }

    @Override
    public List<SuggestionWrapper> suggest(int offset) throws Exception
    {
        YamlPolicySuggester suggester = new YamlPolicySuggester();

        // The suggester receives offset - 1, the index of the character just before the caret; a
        // caret at 10 is passed as 9.
        final Suggestions suggestions = suggester.suggestions(content, offset - 1);

        // Each Suggestion is wrapped with the same Suggestions instance; toList yields an
        // immutable list, empty when there are no suggestions.
        return FluentIterable.from(suggestions.getSuggestions())
                             .transform(new Function<Suggestion, SuggestionWrapper>()
                             {

                                 @Override
                                 public SuggestionWrapper apply(Suggestion suggestion)
                                 {
                                     return new YamlSuggesterWrapper(suggestion, suggestions);
                                 }
                             }).toList();
    }

    /**
     * Turns one suggestion into a proposal, using the shared Suggestions to know how much typed
     * text before the caret the proposal covers.
     */
    private static final class YamlSuggesterWrapper implements SuggestionWrapper
    {

        private static final String ANNOTATION_INTERNAL_VALUE = "(<cursor>): ";
        private static final String ANNOTATION_DISPLAY_VALUE = "(Annotation): ";
        /**
         * Remnant lengths count the fixed characters around the placeholder name: 4 for the
         * annotation form and 3 for the resource form.
         */
        private static final int ANNOTATION_VALUE_REMMANENT_LENGTH = "(): ".length();

        private static final String RESOURCE_INTERNAL_VALUE = "/<cursor>: ";
        private static final String RESOURCE_DISPLAY_VALUE = "/Resource: ";
        private static final int RESOURCE_VALUE_REMMANENT_LENGTH = "/: ".length();

        private final Suggestion suggestion;
        private final Suggestions suggestions;

        private YamlSuggesterWrapper(Suggestion suggestion, Suggestions suggestions)
        {
            this.suggestion = suggestion;
            this.suggestions = suggestions;
        }

        @Override
        public ICompletionProposal getCompletionProposal(String textOfCurrentLine, int offset)
        {
            // The replace word is the partial word already typed; its length is how far before the
            // caret the proposal starts, or 0 when there is none.
            int replacementLength = suggestions.getReplaceWord() == null ? 0 : suggestions.getReplaceWord().length();

            String label = suggestion.getLabel();
            // Only the first character is lower-cased; an empty label is kept as it is.
            String suggestionLabel = label.length() == 0 ? label : Character.toLowerCase(label.charAt(0)) + label.substring(1);
            // The inserted text is the suggestion's prefix followed by its display value, e.g.
            // prefix "  " plus "/Resource: " gives "  /Resource: ".
            String suggestionText = suggestion.getPrefix() + getDiplayValue();
            final int suggestionPrefixLength = suggestion.getPrefix().length();
            if (suggestion.getValue().startsWith(YamlSuggesterWrapper.RESOURCE_INTERNAL_VALUE))
            {
                // The variable region skips the prefix and the leading slash and covers the name:
                // with an empty prefix the text is 11 long, so the region starts at 1 with length
                // 11 - 3 - 0 = 8, exactly "Resource". The template goes in at the start of the
                // typed word with a zero-length range.
                return createTemplateProposal(suggestionText, suggestionLabel, suggestion.getDescription(),
                                              Arrays.asList(new IRegion[] { new Region(suggestionPrefixLength + 1,
                                                                                       suggestionText.length()
                                                                                               - RESOURCE_VALUE_REMMANENT_LENGTH
                                                                                               - suggestionPrefixLength) }),
                                              new Region(offset - replacementLength, 0));

            }
            else if (suggestion.getValue().startsWith(YamlSuggesterWrapper.ANNOTATION_INTERNAL_VALUE))
            {
                // Same layout for annotations: with an empty prefix "(Annotation): " is 14 long,
                // so the region starts at 1 with length 14 - 4 - 0 = 10, covering "Annotation".
                return createTemplateProposal(suggestionText, suggestionLabel, suggestion.getDescription(), Arrays.asList(new IRegion[] { new Region(suggestionPrefixLength + 1,
                                                                                       suggestionText.length()
                                                                                               - ANNOTATION_VALUE_REMMANENT_LENGTH
                                                                                               - suggestionPrefixLength)}),
                                              new Region(offset - replacementLength, 0));
            }
            else
            {
                // A plain proposal replaces the typed word, replacementLength characters ending at
                // the caret, and leaves the cursor right after the inserted text.
                return new CompletionProposal(suggestionText, offset - replacementLength, replacementLength,
                                              suggestionText.length(), null, suggestionLabel, null,
                                              suggestion.getDescription());
            }
        }

        /**
         * Maps the two placeholder values to their display forms and returns any other value
         * unchanged.
         */
        private String getDiplayValue()
        {
            String suggestionValue = suggestion.getValue();
            switch (suggestionValue)
            {
                case RESOURCE_INTERNAL_VALUE:
                    return RESOURCE_DISPLAY_VALUE;
                case ANNOTATION_INTERNAL_VALUE:
                    return ANNOTATION_DISPLAY_VALUE;
            }
            return suggestionValue;
        }

        public TemplateCompletionProposal createTemplateProposal(String pattern, String name, String description,
                                                                  List<IRegion> variables, IRegion replacementRange)
        {

            // The label becomes the template name and the suggestion text its pattern, with the
            // given variable regions.
            return new TemplateCompletionProposal(new CompletionTemplate(name, description, pattern,
                                                                         IDocument.DEFAULT_CONTENT_TYPE, variables),
                                                  replacementRange);
        }
    }
}
