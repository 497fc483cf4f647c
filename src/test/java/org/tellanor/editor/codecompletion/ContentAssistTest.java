/*
 * Checks the content assist of the RAML and policy editors by opening a real file, taking the
 * processor from the editor's source viewer configuration and calling computeCompletionProposals
 * directly. Proposals are judged by the text they insert, which is found by applying each one to a
 * copy of the viewer's document. The open document therefore changes only where a test applies a
 * proposal itself.
 */
package org.tellanor.editor.codecompletion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.junit.After;
import org.junit.Test;
import org.tellanor.editor.policies.YamlContentAssistProcessor;
import org.tellanor.editor.tests.Workbench;

public class ContentAssistTest
{
    /**
     * Ends with a partly typed key, des, and no line break, and holds an empty line after the
     * title for root-level proposals.
     */
    private static final String API = "#%RAML 1.0\ntitle: Users\n\n/users:\n  get:\n    des";

    /**
     * Set by open and read by inserted, so open must run before any proposals are examined.
     */
    private ITextViewer viewer;

    @After
    public void tearDown() throws Exception
    {
        Workbench.reset();
    }

    @Test
    public void ramlProposalsLeaveOutPresentKeysAndReplaceTheTypedWord() throws Exception
    {
        IContentAssistProcessor processor = open("api.raml", API, "org.tellanor.editor.RAMLEditor");
        // The line break ending the title is at 23 and the next one is at 24, so this is 24, the
        // start of the empty line.
        int emptyLine = API.indexOf("\n\n") + 1;

        List<String> root = inserted(processor.computeCompletionProposals(viewer, emptyLine), emptyLine);
        assertTrue(root.toString(), root.contains("description: ") && root.contains("/Resource: "));
        // title is already in the document, so it must not be offered.
        assertFalse(root.toString(), root.contains("title: "));

        ICompletionProposal[] proposals = processor.computeCompletionProposals(viewer, API.length());
        // At the end of des, only one key matches the typed word.
        assertEquals(1, proposals.length);
        proposals[0].apply(viewer.getDocument());
        assertEquals(API.replace("des", "description: "), viewer.getDocument().get());
        // The caret sits right after the inserted key with an empty selection: the 3 typed
        // characters are replaced, so the offset is API.length() - 3 + 13.
        assertEquals(new Point(API.length() - 3 + "description: ".length(), 0), proposals[0].getSelection(viewer.getDocument()));
    }

    @Test
    public void policyProposalsLeaveOutPresentKeys() throws Exception
    {
        String policy = "id: x\n";
        IContentAssistProcessor processor = open("policy.yaml", policy, "org.tellanor.editor.PolicyEditor");
        assertTrue(processor instanceof YamlContentAssistProcessor);

        // Proposals are asked for at the end of the policy, after its only key line.
        List<String> keys = inserted(processor.computeCompletionProposals(viewer, policy.length()), policy.length());
        assertTrue(keys.toString(), keys.contains("name: ") && keys.contains("configuration: "));
        assertFalse(keys.toString(), keys.contains("id: "));
    }

    @Test
    public void resourceTemplateSelectsTheResourceName() throws Exception
    {
        String api = "#%RAML 1.0\ntitle: Users\n";
        IContentAssistProcessor processor = open("api.raml", api, "org.tellanor.editor.RAMLEditor");
        ICompletionProposal template = null;
        for (ICompletionProposal proposal : processor.computeCompletionProposals(viewer, api.length()))
        {
            // Keeps the template proposal that would insert /Resource: ; if several would, the
            // last one wins.
            if (proposal instanceof TemplateCompletionProposal && inserted(proposal, api.length()).equals("/Resource: "))
            {
                template = proposal;
            }
        }

        ((ICompletionProposalExtension2) template).apply(viewer, (char) 0, 0, api.length());
        assertEquals(api + "/Resource: ", viewer.getDocument().get());
        // The selection starts after the slash and covers the 8 characters of Resource, ready to
        // be typed over.
        Point resource = new Point(api.length() + 1, "Resource".length());
        assertEquals(resource, viewer.getSelectedRange());
        assertEquals(resource, template.getSelection(viewer.getDocument()));
    }

    @Test
    public void failureGivesNoCompletions() throws Exception
    {
        IContentAssistProcessor raml = open("api.raml", API, "org.tellanor.editor.RAMLEditor");
        // An offset 5 past the end of the document must give back the shared empty result, the
        // very same array.
        assertSame(RamlContentAssistProcessor.NO_COMPLETIONS, raml.computeCompletionProposals(viewer, API.length() + 5));

        IContentAssistProcessor policy = open("policy.yaml", "id: x\n", "org.tellanor.editor.PolicyEditor");
        // 50 is past the end of the 6-character policy, and the policy processor must return the
        // same constant as the RAML one.
        assertSame(RamlContentAssistProcessor.NO_COMPLETIONS, policy.computeCompletionProposals(viewer, 50));
    }

    /**
     * Opens the file in the editor and returns the content assist processor of the editor's
     * configuration for its viewer.
     */
    private IContentAssistProcessor open(String name, String content, String editorId) throws Exception
    {
        IProject project = Workbench.javaProject("assist");
        IFile file = Workbench.file(project, "src/" + name, content);
        IEditorPart editor = Workbench.open(file, editorId);
        Workbench.processEvents();
        viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
        // getSourceViewerConfiguration is protected in AbstractTextEditor, so it is looked up on
        // that class and opened with setAccessible.
        Method method = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
        method.setAccessible(true);
        SourceViewerConfiguration configuration = (SourceViewerConfiguration) method.invoke(editor);
        // The cast to ContentAssistant gives access to the processor registered for each content
        // type.
        ContentAssistant assistant = (ContentAssistant) configuration.getContentAssistant((ISourceViewer) viewer);
        return assistant.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
    }

    /**
     * The texts the proposals insert at the offset of the viewer's document.
     */
    private List<String> inserted(ICompletionProposal[] proposals, int offset)
    {
        List<String> texts = new ArrayList<String>();
        for (ICompletionProposal proposal : proposals)
        {
            texts.add(inserted(proposal, offset));
        }
        return texts;
    }

    private String inserted(ICompletionProposal proposal, int offset)
    {
        String text = viewer.getDocument().get();
        // Applying the proposal to a copy leaves the viewer's document untouched.
        IDocument copy = new Document(text);
        proposal.apply(copy);
        // Takes as many characters from offset as the document grew. That is the inserted text
        // only when the proposal deletes nothing before offset; for example, /Resource: adds 11
        // characters at api.length().
        return copy.get().substring(offset, offset + copy.getLength() - text.length());
    }
}
