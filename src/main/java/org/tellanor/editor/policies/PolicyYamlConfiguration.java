/*
 * Sets up the source viewer for policy YAML documents by replacing the inherited content assist
 * and reconciler. Completion requests on the default content type go to a
 * YamlContentAssistProcessor, and reconciling runs a YamlPolicyReconcilingStrategy that is bound
 * to the current editor.
 */
package org.tellanor.editor.policies;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.tellanor.editor.RAMLSourceViewerConfiguration;

public class PolicyYamlConfiguration extends RAMLSourceViewerConfiguration
{

    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
    {
        ContentAssistant contentAssistant = new ContentAssistant();
        contentAssistant.setContentAssistProcessor(new YamlContentAssistProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
        contentAssistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
        // With auto-insert on, a lone proposal is inserted directly without showing the popup.
        contentAssistant.enableAutoInsert(true);

        return contentAssistant;
    }

    /**
     * Explicitly sets a {@link YamlPolicyReconcilingStrategy} as the reconciling strategy.
     */
    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer)
    {
        setStrategy(new YamlPolicyReconcilingStrategy());
        // The strategy gets the editor before reconciling starts, because its markErrors reads the
        // editor input; false makes the reconciler non-incremental.
        getReconcilingStrategy().setEditor(getEditor());
        return new MonoReconciler(getReconcilingStrategy(), false);
    }
}
