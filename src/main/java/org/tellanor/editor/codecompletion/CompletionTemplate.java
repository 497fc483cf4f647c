package org.tellanor.editor.codecompletion;

import java.util.List;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.templates.Template;

/**
 * A template whose pattern holds variables to fill in, given as regions relative to the start of
 * the pattern.
 */
public class CompletionTemplate extends Template
{
    /**
     * Offsets are relative to the start of the pattern. The list is kept as given and is never
     * copied here.
     */
    private final List<IRegion> variables;

    public CompletionTemplate(String name, String description, String pattern, String contextTypeId,
                              List<IRegion> variables)
    {
        // Template takes the context type before the pattern. The last argument lets the template
        // be inserted automatically when it is the only proposal.
        super(name, description, contextTypeId, pattern, true);
        this.variables = variables;
    }

    public List<IRegion> getVariables()
    {
        return variables;
    }
}
