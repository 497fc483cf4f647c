/*
 * Produces content-assist proposals for an Eclipse document through a YAML suggester built for the
 * Raml model. suggest splits the document around the cursor into three parts: the text above the
 * current line, the current line up to the cursor, and the text below that line. It then wraps
 * each returned Suggestion, and a YAML parse error yields an empty list instead. Each wrapper
 * later turns its suggestion into a proposal that replaces the word typed on the line and pads the
 * value to the suggested indentation. Resource-name suggestions become a template whose name part
 * is an editable variable.
 */
package org.tellanor.editor.compatibility.codecompletion;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.tellanor.editor.codecompletion.CompletionTemplate;
import org.tellanor.editor.codecompletion.TemplateCompletionProposal;
import org.tellanor.model.Raml;
import org.tellanor.parser.completion.Suggestion;
import org.tellanor.parser.loader.ResourceLoader;
import org.tellanor.parser.visitor.YamlDocumentBuilder;
import org.tellanor.parser.visitor.YamlDocumentSuggester;
import org.yaml.snakeyaml.error.MarkedYAMLException;

public class Suggester08Wrapper implements SuggesterWrapper
{
    private final YamlDocumentSuggester yamlDocumentSuggester;
    private final IDocument document;

    public Suggester08Wrapper(IDocument document, ResourceLoader resourceLoader)
    {
        this.document = document;
        yamlDocumentSuggester = new YamlDocumentSuggester(new YamlDocumentBuilder(Raml.class, resourceLoader));
    }

    @Override
    public List<SuggestionWrapper> suggest(int offset) throws Exception
    {
        try
        {
            int lineOfOffset = document.getLineOfOffset(offset);
            int lineOffset = document.getLineOffset(lineOfOffset);

            // Only the part of the current line before the cursor is taken, so a cursor at column
            // 0 gives an empty string.
            String textOfCurrentLine = document.get(lineOffset, offset - lineOffset);
            // The current line is left out of both the top and the bottom text; the bottom text
            // begins at the following line.
            List<Suggestion> suggestions = yamlDocumentSuggester.suggest(retrieveTopText(lineOfOffset, lineOffset), textOfCurrentLine,
                    retrieveBottomText(lineOfOffset + 1));

            return FluentIterable.from(suggestions).transform(new Function<Suggestion, SuggestionWrapper>()
            {
                @Override
                public SuggestionWrapper apply(Suggestion suggestion)
                {
                    return new Suggestion08Wrapper(suggestion);
                }
            }).toList();
        }
        catch (MarkedYAMLException e)
        {
            // Malformed YAML near the cursor gives no proposals rather than an error for the
            // caller; other exceptions still propagate.
            return Collections.emptyList();
        }
    }

    /**
     * Returns the text from the document start up to one character before the current line's
     * start, so the character just before the line is dropped; on the first line nothing precedes
     * it and the result is empty.
     */
    private String retrieveTopText(int lineOfOffset, int lineOffset) throws BadLocationException
    {
        int headerLength = 0;
        if (lineOfOffset > 0)
        {
            headerLength = lineOffset - 1;
        }
        return document.get(0, headerLength);
    }

    private String retrieveBottomText(int line)
    {
        try
        {
            // When the line cannot be located, the BadLocationException below yields an empty
            // bottom text.
            int lineOffset = document.getLineOffset(line);
            int documentLenght = document.getLength();
            return document.get(lineOffset, documentLenght - lineOffset);
        }
        catch (BadLocationException e)
        {
            return "";
        }
    }

    private static final class Suggestion08Wrapper implements SuggestionWrapper
    {
        private static final String FIRST_SPACES = "(\\s*)(.)";
        private static final String RESOURCE_NAME = "/ResourceName: ";
        /**
         * Length 3 counts the slash, colon and space around the name; it is subtracted when sizing
         * the editable name region.
         */
        private static final int RESOURCE_NAME_REMMANENT_LENGTH = "/: ".length();
        private static final String RESOURCE_DESCRIPTION = "The resources of the API, identified as relative URIs that begin with a slash (/). " +
                "Every property whose key begins with a slash (/), and is either at the root of the API definition or is the child property of a resource " +
                "property, is a resource property, e.g.: /users, /{groupId}, etc";

        private final Suggestion suggestion;

        private Suggestion08Wrapper(Suggestion suggestion)
        {
            this.suggestion = suggestion;
        }

        @Override
        public ICompletionProposal getCompletionProposal(String textOfCurrentLine, int offset)
        {
            // The replacement covers the typed text without its leading whitespace, e.g. 2 for "
            // ti", so the proposal overwrites the partial word but keeps the indentation already
            // typed.
            int replacementLength = retrieveRealText(textOfCurrentLine).length();
            String suggestionLabel = suggestion.getLabel();
            String suggestionText = regenerateSuggestionText(textOfCurrentLine, replacementLength);

            if (suggestion.getValue().startsWith(RESOURCE_NAME))
            {
                // The variable skips the padding spaces and the slash.
                int padding = suggestionText.length() - suggestion.getValue().length();
                // With padding 2 and value "/ResourceName: " (15 chars), the text has 17 chars;
                // the variable starts at 1 + 2 = 3 and spans 17 - 3 - 2 = 12, exactly
                // "ResourceName". The replacement range starts where the typed word begins and has
                // length 0 as passed here.
                return createTemplateProposal(suggestionText,
                                              suggestionLabel,
                                              RESOURCE_DESCRIPTION,
                                              Arrays.asList(new Region(1 + padding, suggestionText.length() - RESOURCE_NAME_REMMANENT_LENGTH - padding)),
                                              new Region(offset - replacementLength, 0));
            }
            else
            {
                // The cursor lands at the end of the inserted text, and no image, context
                // information or extra detail is attached.
                return new CompletionProposal(suggestionText, offset - replacementLength, replacementLength, suggestionText
                        .length(), null, suggestionLabel, null, null);
            }
        }

        /**
         * Pads the suggestion value with spaces so that it lines up with the suggested indentation.
         */
        private String regenerateSuggestionText(String textOfCurrentLine, int replacementLength)
        {
            int lineLength = textOfCurrentLine.length();
            int indentation = suggestion.getIndentation();
            // Subtracting the line length and adding back the replacement length leaves the
            // indentation minus the whitespace already typed: for line "  ti" and indentation 4
            // this gives 4 - 4 + 2 = 2 spaces. A negative count adds no spaces.
            int spaces = indentation - lineLength + replacementLength;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < spaces; ++i)
            {
                builder.append(" ");
            }
            builder.append(suggestion.getValue());

            return builder.toString();
        }

        private String retrieveRealText(String text)
        {
            // A blank or empty line has nothing to replace, so the replacement length becomes 0.
            if (text.trim().isEmpty())
            {
                return "";
            }
            // Only the leading whitespace run is removed; whitespace inside the text stays.
            return text.replaceFirst(FIRST_SPACES, "$2");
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
