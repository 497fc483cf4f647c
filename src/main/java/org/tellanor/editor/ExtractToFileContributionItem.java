/*
 * Builds a context menu entry for the extract-to-file command, showing exactly one push-button
 * item whose label names the YAML key at the handler's current document node when the handler is
 * enabled. The workbench hands over a service locator through initialize; it is stored and passed
 * to the command parameter, so initialize must run before getContributionItems. The key comes from
 * the text of the line holding the node's offset.
 */
package org.tellanor.editor;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.tellanor.editor.handlers.ExtractToIncludedFileHandler;

public class ExtractToFileContributionItem extends CompoundContributionItem implements IWorkbenchContribution
{

    private static final String EXTRACT_TO_FILE_COMMAND_ID = "org.tellanor.commands.extractToFile";
    private static final String DISABLE_EXTRACT_TO_COMMAND_MESSAGE = "Generate !include from key's value";
    /**
     * DOTALL lets the trailing .* swallow the line break, so replaceFirst keeps only group 1; for
     * "  - title: foo\n" the leading spaces and dash are skipped and the result is "title".
     */
    private static final String KEY_PATTERN = "(?s)\\s*-?\\s*([^:]+).*";


    private IServiceLocator serviceLocator;

    public ExtractToFileContributionItem()
    {
    }

    public ExtractToFileContributionItem(String id)
    {
        super(id);
    }

    @Override
    protected IContributionItem[] getContributionItems()
    {
        CommandContributionItemParameter contributionParameter = new CommandContributionItemParameter(serviceLocator, null, EXTRACT_TO_FILE_COMMAND_ID, CommandContributionItem.STYLE_PUSH);
        // A new handler is created each time the menu is built, so the enabled state, node and
        // document reflect the moment the menu opens.
        ExtractToIncludedFileHandler extractToFileHandler = new ExtractToIncludedFileHandler();
        if (extractToFileHandler.isEnabled()) {
            String keyValue = retrieveKeyValue(extractToFileHandler.getDocumentNode(), extractToFileHandler.getCurrentDocument());
            contributionParameter.label = "Generate !include from \""+keyValue+"\" value";
        } else {
            contributionParameter.label = DISABLE_EXTRACT_TO_COMMAND_MESSAGE;
        }
        return new IContributionItem[] { new CommandContributionItem(contributionParameter) };
    }

    private String retrieveKeyValue(RAMLDocumentNode ramlDocumentNode, IDocument document) {
        try {
            // The node's offset is mapped to its line, and the line's full text, including any
            // delimiter, is read.
            int lineOfOffset = document.getLineOfOffset(ramlDocumentNode.getPosition().getOffset());
            int lineOffset = document.getLineOffset(lineOfOffset);
            String lineText = document.get(lineOffset, document.getLineLength(lineOfOffset));
            return lineText.replaceFirst(KEY_PATTERN, "$1");
        } catch (BadLocationException e) {
            // An invalid offset yields an empty key, giving the label Generate !include from ""
            // value.
            return "";
        }
    }

    @Override
    public void initialize(IServiceLocator serviceLocator)
    {
        this.serviceLocator = serviceLocator;
    }
}
