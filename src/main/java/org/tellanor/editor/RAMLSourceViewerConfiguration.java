/*
 * Configures the RAML source viewer from the plug-in's preference store. The constructor registers
 * default colours and bold flags. The presentation reconciler then colours the default content
 * type with one rule-based scanner whose tokens read those preferences. Hyperlinks on included
 * files are added only when the input adapts to a workspace file. Content assist and the
 * reconciler both need the editor, so setEditor must be called before the viewer asks for them.
 * getReconciler creates a fresh strategy on each call and keeps the latest for
 * getReconcilingStrategy.
 */
package org.tellanor.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.tellanor.editor.codecompletion.RamlContentAssistProcessor;
import org.tellanor.editor.highlighter.KeyRule;
import org.tellanor.editor.highlighter.KeyTokenMatcher;
import org.tellanor.editor.highlighter.MethodKeyTokenMatcher;
import org.tellanor.editor.highlighter.NormalKeyTokenMatcher;
import org.tellanor.editor.highlighter.ParameterRule;
import org.tellanor.editor.highlighter.ResourceKeyTokenMatcher;
import org.tellanor.editor.highlighter.TextAttributeFactory;
import org.tellanor.editor.hyperlink.RAMLFileHyperlinkDetector;

/**
 * Source viewer configuration of the RAML editor: key and parameter colouring, RAML content
 * assist, links on included files, and the reconciler that builds the outline, the folding and
 * the problem markers.
 */
public class RAMLSourceViewerConfiguration extends TextSourceViewerConfiguration
{
    // Preference names of the colouring are a token name followed by one of the suffixes.
    public static final String RESOURCE_KEY = "resourceKey";
    public static final String METHOD_KEY = "methodKey";
    public static final String KEY = "key";
    public static final String PARAMETER = "parameter";
    /**
     * For example, METHOD_KEY gives the preferences methodKey.color, methodKey.bold,
     * methodKey.italic and methodKey.underline.
     */
    public static final String COLOR = ".color";
    public static final String BOLD = ".bold";
    public static final String ITALIC = ".italic";
    public static final String UNDERLINE = ".underline";

    /**
     * Set by the editor during its initialisation and read when the viewer requests content
     * assist, hyperlinks and the reconciler.
     */
    private RAMLEditor editor;
    private RAMLReconcilingStrategy strategy;

    public RAMLSourceViewerConfiguration()
    {
        // The inherited settings come from the shared editors store, while the colouring defaults
        // go into this plug-in's own store.
        super(EditorsUI.getPreferenceStore());
        initializeDefaults(Activator.getDefault().getPreferenceStore());
    }

    /**
     * Unset style flags read as false, so only the colours and the bold keys need defaults.
     */
    private static void initializeDefaults(IPreferenceStore store)
    {
        // Only defaults are set here, so values the user has chosen stay in effect.
        PreferenceConverter.setDefault(store, RESOURCE_KEY + COLOR, new RGB(0, 102, 204));
        store.setDefault(RESOURCE_KEY + BOLD, true);
        PreferenceConverter.setDefault(store, METHOD_KEY + COLOR, new RGB(170, 0, 85));
        store.setDefault(METHOD_KEY + BOLD, true);
        PreferenceConverter.setDefault(store, KEY + COLOR, new RGB(0, 0, 128));
        PreferenceConverter.setDefault(store, PARAMETER + COLOR, new RGB(204, 102, 0));
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
    {
        PresentationReconciler reconciler = new PresentationReconciler();
        // One damager-repairer serves both roles; all text is in the default content type, so
        // damaged regions are rescanned by the same scanner.
        DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(createScanner());
        reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        return reconciler;
    }

    private RuleBasedScanner createScanner()
    {
        // The most specific matcher comes first, since the first one that matches wins.
        List<KeyTokenMatcher> keyTokenMatchers = Arrays.asList(new ResourceKeyTokenMatcher(createToken(RESOURCE_KEY)),
                new MethodKeyTokenMatcher(createToken(METHOD_KEY)), new NormalKeyTokenMatcher(createToken(KEY)));
        RuleBasedScanner scanner = new RuleBasedScanner();
        // At each position the key rule is tried before the parameter rule; a character neither
        // rule matches gets the scanner's default token and no styling.
        scanner.setRules(new IRule[] { new KeyRule(keyTokenMatchers), new ParameterRule(createToken(PARAMETER)) });
        return scanner;
    }

    private IToken createToken(String name)
    {
        // The text attribute is built from the four preferences named by the token name and each
        // suffix.
        return new Token(TextAttributeFactory.INSTANCE.createTextAttribute(Activator.getDefault().getPreferenceStore(),
                name + COLOR, name + BOLD, name + ITALIC, name + UNDERLINE));
    }

    @Override
    public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer)
    {
        List<IHyperlinkDetector> detectors = new ArrayList<IHyperlinkDetector>();
        IHyperlinkDetector[] inheritedDetectors = super.getHyperlinkDetectors(sourceViewer);
        // The inherited detectors may be null, so only a non-null array is merged.
        if (inheritedDetectors != null) {
            detectors.addAll(Arrays.asList(inheritedDetectors));
        }
        IFile file = getEditor().getEditorInput().getAdapter(IFile.class);
        // An input that does not adapt to a file gets no detector for included files.
        if (file != null) {
            detectors.add(new RAMLFileHyperlinkDetector(file));
        }
        return detectors.toArray(new IHyperlinkDetector[detectors.size()]);
    }

    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
    {
        ContentAssistant contentAssistant = new ContentAssistant();
        contentAssistant.setContentAssistProcessor(new RamlContentAssistProcessor(getEditor()), IDocument.DEFAULT_CONTENT_TYPE);
        // Uses the superclass's information control creator to show proposal details.
        contentAssistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
        return contentAssistant;
    }

    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer)
    {
        // Each call replaces the stored strategy, so getReconcilingStrategy returns the one behind
        // the most recently created reconciler.
        setStrategy(new RAMLReconcilingStrategy());
        // The strategy uses the editor to find the file to validate and to push folding and
        // outline updates.
        getReconcilingStrategy().setEditor(getEditor());
        // Not incremental: every pass sees the whole document.
        MonoReconciler reconciler = new MonoReconciler(getReconcilingStrategy(), false);
        return reconciler;
    }

    public void setStrategy(RAMLReconcilingStrategy strategy)
    {
        this.strategy = strategy;
    }

    public RAMLReconcilingStrategy getReconcilingStrategy()
    {
        return strategy;
    }

    public void setEditor(RAMLEditor editor)
    {
        this.editor = editor;
    }

    public RAMLEditor getEditor()
    {
        return editor;
    }
}
