/*
 * Computes content-assist proposals for a RAML document on request. It reads the whole document
 * text and builds a resource loader, asks the RAML 1.0 suggester for suggestions at the caret
 * offset, and turns each suggestion into a proposal using the text typed so far on the caret's
 * line. The loader chain is rebuilt on every request from the currently open RAML files, plus the
 * edited file's folder when the processor has an editor with a workspace file. Any exception along
 * the way is logged and gives an empty list. Context information, auto-activation and error
 * messages are all turned off by returning null.
 */
package org.tellanor.editor.codecompletion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.texteditor.ITextEditor;
import org.tellanor.editor.Activator;
import org.tellanor.editor.compatibility.CompositeResourceLoaderFactory;
import org.tellanor.editor.compatibility.DefaultResourceLoaderFactory;
import org.tellanor.editor.compatibility.FileResourceLoaderFactory;
import org.tellanor.editor.compatibility.ResourceLoaderFactory;
import org.tellanor.editor.compatibility.SingletonResourceLoaderFactory;
import org.tellanor.editor.compatibility.codecompletion.Suggester10Wrapper;
import org.tellanor.editor.compatibility.codecompletion.SuggesterWrapper;
import org.tellanor.editor.compatibility.codecompletion.SuggestionWrapper;
import org.tellanor.editor.compatibility.validation.IncludedFilesResourceLoader;
import org.tellanor.editor.util.UiUtils;
import org.tellanor.v2.api.loader.ResourceLoader;

/**
 * Content assist for RAML files: the RAML 1.0 suggester's proposals for the caret, on request
 * (Ctrl+Space) only.
 */
public class RamlContentAssistProcessor implements IContentAssistProcessor
{
    /**
     * Shared empty result for when suggestions cannot be computed; an empty array has nothing to
     * change, so one instance serves every call.
     */
    public static final ICompletionProposal[] NO_COMPLETIONS = new ICompletionProposal[0];

    private final ITextEditor editor;

    /**
     * Without an editor, the loader chain has no file-folder loader, so includes are found only
     * among open files and on the class path.
     */
    public RamlContentAssistProcessor()
    {
        this(null);
    }

    public RamlContentAssistProcessor(ITextEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
    {
        try
        {
            IDocument document = viewer.getDocument();
            // Start of the caret's line. For text "a\n  des" with the caret at 7, the line is 1
            // and starts at 2, so the prefix read is the 5 characters "  des".
            int lineOffset = document.getLineOffset(document.getLineOfOffset(offset));
            String textOfCurrentLine = document.get(lineOffset, offset - lineOffset);

            // The suggester gets the full current text, unsaved edits included, and a loader built
            // fresh for this request.
            SuggesterWrapper suggester = new Suggester10Wrapper(document.get(), createResourceLoader());
            List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
            for (SuggestionWrapper suggestion : suggester.suggest(offset))
            {
                // Each suggestion receives the line prefix and the caret offset to build its
                // proposal from.
                result.add(suggestion.getCompletionProposal(textOfCurrentLine, offset));
            }
            return result.toArray(new ICompletionProposal[result.size()]);
        }
        catch (Exception e)
        {
            // Failures, such as a bad offset from the document or a suggester error, go to the
            // plug-in log instead of propagating, so assist shows nothing rather than failing.
            Activator.getDefault()
                     .getLog()
                     .log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                     "Got an error while getting suggestions for RAML", e));
        }
        return NO_COMPLETIONS;
    }

    /**
     * The loaders validation uses: open included files first, then the default loader, then the
     * files beside the edited file (left out when the editor has no workspace file).
     */
    private ResourceLoader createResourceLoader()
    {
        // Snapshots the text of each open RAML editor, so that open files are served with their
        // unsaved edits rather than their saved contents.
        Map<IFile, String> openFiles = new HashMap<IFile, String>();
        for (Map.Entry<IFile, IDocument> openFile : UiUtils.getOpenRamlFiles().entrySet())
        {
            openFiles.put(openFile.getKey(), openFile.getValue().get());
        }
        ResourceLoaderFactory openFilesFactory = new SingletonResourceLoaderFactory(new IncludedFilesResourceLoader(openFiles));

        // An input that does not adapt to a workspace file gives null here, and the folder loader
        // is then left out.
        IFile file = editor == null ? null : editor.getEditorInput().getAdapter(IFile.class);
        // The order sets the priority: open-file texts first, then the class path, then the file's
        // folder; the first loader that finds a resource wins.
        ResourceLoaderFactory factory = file == null
                ? new CompositeResourceLoaderFactory(openFilesFactory, new DefaultResourceLoaderFactory())
                : new CompositeResourceLoaderFactory(openFilesFactory, new DefaultResourceLoaderFactory(),
                                                     new FileResourceLoaderFactory(file.getLocation().toFile().getParentFile()));
        return factory.create10();
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
    {
        // No context information is offered, and the null auto-activation characters below mean
        // proposals appear only when assist is invoked explicitly.
        return null;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters()
    {
        return null;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters()
    {
        return null;
    }

    @Override
    public String getErrorMessage()
    {
        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator()
    {
        return null;
    }
}
