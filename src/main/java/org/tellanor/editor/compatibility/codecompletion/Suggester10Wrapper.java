/*
 * Produces content-assist proposals from a RamlSuggester run over a snapshot of file content given
 * at construction. suggest creates a new suggester on each call and wraps every Suggestion
 * together with the shared Suggestions result. The replace word in that result sets how much text
 * before the cursor each proposal overwrites. Values carrying a cursor marker for a resource or an
 * annotation become templates with a readable placeholder as their editable variable, and any
 * other value becomes a plain completion proposal.
 */
package org.tellanor.editor.compatibility.codecompletion;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.tellanor.editor.codecompletion.CompletionTemplate;
import org.tellanor.editor.codecompletion.TemplateCompletionProposal;
import org.tellanor.v2.api.loader.ResourceLoader;
import org.tellanor.v2.internal.impl.RamlSuggester;
import org.tellanor.yagi.framework.suggester.Suggestion;
import org.tellanor.yagi.framework.suggester.Suggestions;

public class Suggester10Wrapper implements SuggesterWrapper
{
    private final String fileContent;
    private final ResourceLoader resourceLoader;

    public Suggester10Wrapper(String fileContent, ResourceLoader resourceLoader)
    {
        this.fileContent = fileContent;
        this.resourceLoader = resourceLoader;
    }

    @Override
    public List<SuggestionWrapper> suggest(int offset) throws Exception
    {
        // The suggester is asked at offset - 1, the character just before the cursor, and it reads
        // the content stored at construction rather than the live document.
        final Suggestions suggestions = new RamlSuggester(resourceLoader).suggestions(fileContent, offset - 1);

        return FluentIterable.from(suggestions.getSuggestions()).transform(new Function<Suggestion, SuggestionWrapper>()
        {
            @Override
            public SuggestionWrapper apply(Suggestion suggestion)
            {
                // All wrappers share one Suggestions instance, so they all use the same replace
                // word.
                return new Suggestion10Wrapper(suggestion, suggestions);
            }
        }).toList();
    }

    private static final class Suggestion10Wrapper implements SuggestionWrapper
    {
        private static final String ANNOTATION_INTERNAL_VALUE = "(<cursor>): ";
        private static final String ANNOTATION_DISPLAY_VALUE = "(Annotation): ";
        /**
         * Length 4 counts the two parentheses, the colon and the space around the annotation name.
         */
        private static final int ANNOTATION_VALUE_REMMANENT_LENGTH = "(): ".length();

        private static final String RESOURCE_INTERNAL_VALUE = "/<cursor>: ";
        private static final String RESOURCE_DISPLAY_VALUE = "/Resource: ";
        private static final int RESOURCE_VALUE_REMMANENT_LENGTH = "/: ".length();

        private final Suggestion suggestion;
        private final Suggestions suggestions;

        private Suggestion10Wrapper(Suggestion suggestion, Suggestions suggestions)
        {
            this.suggestion = suggestion;
            this.suggestions = suggestions;
        }

        @Override
        public ICompletionProposal getCompletionProposal(String textOfCurrentLine, int offset)
        {
            // A null replace word means nothing before the cursor is overwritten.
            int replacementLength = suggestions.getReplaceWord() == null ? 0 : suggestions.getReplaceWord().length();
            String suggestionLabel = suggestion.getLabel();
            // The prefix goes before the display value, so a resource marker with prefix "  "
            // yields "  /Resource: ".
            String suggestionText = suggestion.getPrefix() + getDiplayValue();

            int suggestionPrefixLength = suggestion.getPrefix().length();

            if (suggestion.getValue().startsWith(RESOURCE_INTERNAL_VALUE))
            {
                // With a 2-char prefix the text "  /Resource: " has 13 chars; the region starts at
                // 1 + 2 = 3 and spans 13 - 3 - 2 = 8, exactly "Resource".
                return createTemplateProposal(suggestionText,
                                              suggestionLabel,
                                              suggestion.getDescription(),
                                              Arrays.asList(new Region(1 + suggestionPrefixLength, suggestionText
                                                      .length() - RESOURCE_VALUE_REMMANENT_LENGTH - suggestionPrefixLength)),
                                              new Region(offset - replacementLength, 0));
            }
            else if (suggestion.getValue().startsWith(ANNOTATION_INTERNAL_VALUE))
            {
                // With an empty prefix the text "(Annotation): " has 14 chars; the region starts
                // at 1 and spans 14 - 4 - 0 = 10, covering "Annotation".
                return createTemplateProposal(suggestionText,
                                              suggestionLabel,
                                              suggestion.getDescription(),
                                              Arrays.asList(new Region(1 + suggestionPrefixLength, suggestionText
                                                      .length() - ANNOTATION_VALUE_REMMANENT_LENGTH - suggestionPrefixLength)),
                                              new Region(offset - replacementLength, 0));
            }
            else
            {
                // Unlike the template branches, this proposal replaces replacementLength
                // characters and passes the description as additional proposal info, with the
                // cursor after the inserted text.
                return new CompletionProposal(suggestionText, offset - replacementLength, replacementLength,
                                              suggestionText.length(),
                                              null, suggestionLabel, null, suggestion.getDescription());
            }
        }

        /**
         * Only exact matches on the two marker values are swapped for display placeholders; any
         * other value is returned unchanged.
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
            return new TemplateCompletionProposal(new CompletionTemplate(name, description, pattern,
                                                                         IDocument.DEFAULT_CONTENT_TYPE, variables),
                                                   replacementRange);
        }
    }
}
