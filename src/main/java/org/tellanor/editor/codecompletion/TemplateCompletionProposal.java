/*
 * Proposal that replaces a region of the document with a template's pattern. Applied to a bare
 * document, it only inserts the pattern. Applied through a viewer, it also widens the replaced
 * range to cover text typed after the proposals were computed. When the template has variables, it
 * then installs linked mode with one group per variable, each placed at the replacement start plus
 * the variable's offset, and an exit point after the pattern. getSelection gives the caret
 * placement, and validate keeps the proposal listed while the typed text is a prefix of the
 * pattern.
 */
package org.tellanor.editor.codecompletion;

import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.tellanor.editor.RAMLLog;

/**
 * Inserts a {@link CompletionTemplate}'s pattern and leaves its first variable selected; in a
 * viewer the variables are linked so that Tab moves between them.
 */
public class TemplateCompletionProposal implements ICompletionProposal, ICompletionProposalExtension2
{
    private final CompletionTemplate template;
    /**
     * Region the pattern replaces; its offset is also the base that template variable offsets are
     * added to.
     */
    private final IRegion replacementRange;

    public TemplateCompletionProposal(CompletionTemplate template, IRegion replacementRange)
    {
        this.template = template;
        this.replacementRange = replacementRange;
    }

    @Override
    public void apply(IDocument document)
    {
        // Without a viewer there is no current caret, so only the original range is replaced.
        insert(document, replacementRange.getLength());
    }

    /**
     * Also replaces what was typed since the proposals were computed, up to offset.
     */
    @Override
    public void apply(ITextViewer viewer, char trigger, int stateMask, int offset)
    {
        IDocument document = viewer.getDocument();
        // Replaces the longer of the original range and everything up to the caret. With the range
        // at offset 10, length 2, and the caret at 15 after further typing, the length is max(2,
        // 5) = 5.
        insert(document, Math.max(replacementRange.getLength(), offset - replacementRange.getOffset()));
        List<IRegion> variables = template.getVariables();
        // With no variables there is nothing to link; caret placement comes from getSelection
        // alone.
        if (variables.isEmpty())
        {
            return;
        }
        try
        {
            LinkedModeModel model = new LinkedModeModel();
            for (IRegion variable : variables)
            {
                // One position per group, so editing one variable does not mirror into another;
                // Tab moves through the groups in the order they were added.
                LinkedPositionGroup group = new LinkedPositionGroup();
                group.addPosition(new LinkedPosition(document, replacementRange.getOffset() + variable.getOffset(),
                                                     variable.getLength()));
                model.addGroup(group);
            }
            model.forceInstall();
            LinkedModeUI ui = new LinkedModeUI(model, viewer);
            // Leaving linked mode puts the caret just after the inserted pattern; sequence
            // Integer.MAX_VALUE places this stop after every variable in the Tab order.
            ui.setExitPosition(viewer, replacementRange.getOffset() + template.getPattern().length(), 0,
                               Integer.MAX_VALUE);
            ui.enter();
        }
        catch (BadLocationException e)
        {
            // Positions that fall outside the document raise this and are logged; the inserted
            // text stays.
            RAMLLog.logException(e);
        }
    }

    private void insert(IDocument document, int length)
    {
        try
        {
            // A bad range is logged and leaves the document unchanged.
            document.replace(replacementRange.getOffset(), length, template.getPattern());
        }
        catch (BadLocationException e)
        {
            RAMLLog.logException(e);
        }
    }

    /**
     * The first variable, selected for typing; without variables the caret goes after the
     * inserted text.
     */
    @Override
    public Point getSelection(IDocument document)
    {
        List<IRegion> variables = template.getVariables();
        if (variables.isEmpty())
        {
            // For example, offset 10 and the 4-character pattern "get:" put the caret at 14 with
            // nothing selected.
            return new Point(replacementRange.getOffset() + template.getPattern().length(), 0);
        }
        IRegion first = variables.get(0);
        // The Point's second value is the selection length, so the variable's whole text is
        // selected and typing overwrites it.
        return new Point(replacementRange.getOffset() + first.getOffset(), first.getLength());
    }

    @Override
    public String getAdditionalProposalInfo()
    {
        return template.getDescription();
    }

    @Override
    public String getDisplayString()
    {
        return template.getName();
    }

    @Override
    public Image getImage()
    {
        return null;
    }

    @Override
    public IContextInformation getContextInformation()
    {
        return null;
    }

    @Override
    public void selected(ITextViewer viewer, boolean smartToggle)
    {
    }

    @Override
    public void unselected(ITextViewer viewer)
    {
    }

    /**
     * Stays in the list while the text typed since the replacement offset starts the pattern.
     */
    @Override
    public boolean validate(IDocument document, int offset, DocumentEvent event)
    {
        try
        {
            int start = replacementRange.getOffset();
            // The text from the range start up to the caret must be a prefix of the pattern. With
            // pattern "description:" at 10 and the caret at 13, "des" keeps the proposal; a caret
            // before the start, or any mismatched character, drops it.
            return offset >= start && template.getPattern().startsWith(document.get(start, offset - start));
        }
        catch (BadLocationException e)
        {
            // An unreadable range removes the proposal instead of raising an error.
            return false;
        }
    }
}
