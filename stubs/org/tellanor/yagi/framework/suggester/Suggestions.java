/*
 * Stand-in for the YAML grammar framework's suggestion list (not served by any registry): the
 * suggestions for one caret position and the word they replace.
 */
package org.tellanor.yagi.framework.suggester;

import java.util.List;

public class Suggestions
{
    private final List<Suggestion> suggestions;
    private final String replaceWord;

    public Suggestions(List<Suggestion> suggestions, String replaceWord)
    {
        this.suggestions = suggestions;
        this.replaceWord = replaceWord;
    }

    public List<Suggestion> getSuggestions()
    {
        return suggestions;
    }

    /**
     * The part of the key typed so far before the caret; empty when nothing is typed.
     */
    public String getReplaceWord()
    {
        return replaceWord;
    }
}
