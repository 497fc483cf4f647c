/*
 * Stand-in helper of the YAML grammar framework's suggester (not served by any registry): works
 * out from the indentation of the lines around the caret which mapping the caret is in, the keys
 * that mapping already holds and the word typed so far. Shared by the stand-in suggesters.
 */
package org.tellanor.yagi.framework.suggester;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CaretContext
{
    /**
     * Path element standing for an item of a sequence.
     */
    public static final String ITEM = "-";

    private static final Pattern KEY = Pattern.compile("(\"[^\"]*\"|'[^']*'|[^#\\s:][^:]*?):(\\s.*)?");

    private final List<String> path;
    private final String word;
    private final Set<String> presentKeys;
    private final String prefix;

    private CaretContext(List<String> path, String word, Set<String> presentKeys, String prefix)
    {
        this.path = path;
        this.word = word;
        this.presentKeys = presentKeys;
        this.prefix = prefix;
    }

    /**
     * Reads the context of the caret that stands just after {@code offset}, the offset of the last
     * typed character (-1 at the start of the text).
     */
    public static CaretContext at(String content, int offset)
    {
        int caret = offset + 1;
        int lineStart = content.lastIndexOf('\n', caret - 1) + 1;
        int wordStart = caret;
        while (wordStart > lineStart && Character.isLetter(content.charAt(wordStart - 1)))
        {
            wordStart--;
        }
        String word = content.substring(wordStart, caret);
        int lineEnd = content.indexOf('\n', caret);
        String after = content.substring(caret, lineEnd < 0 ? content.length() : lineEnd);

        List<Line> lines = new ArrayList<Line>();
        for (String text : content.split("\n", -1))
        {
            lines.add(new Line(text));
        }
        int caretLine = StringUtils.countMatches(content.substring(0, lineStart), "\n");
        Line typed = new Line(content.substring(lineStart, wordStart));

        if (typed.key == null && typed.keyCol == wordStart - lineStart)
        {
            // Only indentation (and maybe a sequence dash) before the word: the caret is where a
            // key of the mapping at this column goes.
            return new CaretContext(ancestors(lines, caretLine, typed), word,
                                    keysAt(lines, typed.keyCol, typed.dash ? -1 : caretLine - 1, caretLine + 1), "");
        }
        if (typed.key != null && typed.valueBlank && word.isEmpty() && after.trim().isEmpty())
        {
            // Right after "key:" on the parent's line: the keys go on a new line, into the mapping
            // the key opens.
            int childCol = typed.keyCol + 2;
            for (int i = caretLine + 1; i < lines.size(); i++)
            {
                Line line = lines.get(i);
                if (!line.contentless)
                {
                    if (line.first > typed.keyCol && !line.dash)
                    {
                        childCol = line.first;
                    }
                    break;
                }
            }
            List<String> path = ancestors(lines, caretLine, typed);
            if (path != null)
            {
                path.add(typed.key);
            }
            return new CaretContext(path, word, keysAt(lines, childCol, -1, caretLine + 1),
                                    "\n" + StringUtils.repeat(" ", childCol));
        }
        return new CaretContext(null, word, new HashSet<String>(), "");
    }

    /**
     * The keys leading from the root to the caret's mapping ({@link #ITEM} for a sequence item),
     * or null when the caret is not where a key goes.
     */
    public List<String> getPath()
    {
        return path;
    }

    /**
     * The letters typed before the caret on its line.
     */
    public String getWord()
    {
        return word;
    }

    /**
     * The text that must go before an inserted key.
     */
    public String getPrefix()
    {
        return prefix;
    }

    /**
     * Suggestions for the given keys (key to description) that start with the typed word and are
     * not in the caret's mapping yet.
     */
    public List<Suggestion> keySuggestions(Map<String, String> keys)
    {
        List<Suggestion> result = new ArrayList<Suggestion>();
        for (Map.Entry<String, String> key : keys.entrySet())
        {
            if (key.getKey().startsWith(word) && !presentKeys.contains(key.getKey()))
            {
                result.add(new Suggestion(key.getKey(), key.getValue(), key.getKey() + ": ", prefix));
            }
        }
        return result;
    }

    /**
     * Climbs from the given line, whose key (or sequence dash) is described by start, to the root
     * and collects the keys of the mappings it is nested in.
     */
    private static List<String> ancestors(List<Line> lines, int index, Line start)
    {
        LinkedList<String> path = new LinkedList<String>();
        // col is the column of the keys of the mapping being climbed out of or, in a sequence, of
        // the dashes of its items.
        boolean sequence = start.dash;
        int col = sequence ? start.first : start.keyCol;
        if (sequence)
        {
            path.addFirst(ITEM);
        }
        for (int i = index - 1; i >= 0; i--)
        {
            Line line = lines.get(i);
            if (line.contentless || line.first > col || line.first == col && (!sequence || line.dash))
            {
                continue;
            }
            if (!sequence && line.dash && line.keyCol == col)
            {
                // The first line of the sequence item that holds the mapping.
                path.addFirst(ITEM);
                col = line.first;
                sequence = true;
                continue;
            }
            if (line.key == null)
            {
                return null;
            }
            path.addFirst(line.key);
            sequence = line.dash;
            col = sequence ? line.first : line.keyCol;
            if (sequence)
            {
                path.addFirst(ITEM);
            }
        }
        return path;
    }

    /**
     * The keys at column col of one mapping, scanning up from line up and down from line down
     * (up -1: the mapping starts below).
     */
    private static Set<String> keysAt(List<Line> lines, int col, int up, int down)
    {
        Set<String> keys = new HashSet<String>();
        for (int i = up; i >= 0; i--)
        {
            Line line = lines.get(i);
            if (line.contentless || line.first > col || line.first == col && line.dash)
            {
                continue;
            }
            if (line.first == col || line.dash && line.keyCol == col)
            {
                if (line.key != null)
                {
                    keys.add(line.key);
                }
                if (line.first == col)
                {
                    continue;
                }
            }
            break;
        }
        for (int i = down; i < lines.size(); i++)
        {
            Line line = lines.get(i);
            if (line.contentless || line.first > col || line.first == col && line.dash)
            {
                continue;
            }
            if (line.first < col)
            {
                break;
            }
            if (line.key != null)
            {
                keys.add(line.key);
            }
        }
        return keys;
    }

    /**
     * One line: where its content starts, whether it starts a sequence item and the key it holds.
     */
    private static final class Line
    {
        final int first;
        final boolean dash;
        final int keyCol;
        final String key;
        final boolean valueBlank;
        final boolean contentless;

        Line(String text)
        {
            String line = StringUtils.removeEnd(text, "\r");
            int i = 0;
            while (i < line.length() && line.charAt(i) == ' ')
            {
                i++;
            }
            first = i;
            contentless = i == line.length() || line.charAt(i) == '#';
            dash = line.startsWith("-", i) && (i + 1 == line.length() || line.charAt(i + 1) == ' ');
            int k = dash ? i + 1 : i;
            while (dash && k < line.length() && line.charAt(k) == ' ')
            {
                k++;
            }
            keyCol = k;
            Matcher matcher = KEY.matcher(line.substring(k));
            key = matcher.matches() ? StringUtils.strip(matcher.group(1), "\"'") : null;
            valueBlank = key != null && StringUtils.isBlank(matcher.group(2));
        }
    }
}
