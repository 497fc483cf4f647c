/*
 * Runs the RAML editor inside the workbench and checks three of its features: syntax colors,
 * folding and include hyperlinks. Each test builds a project and file through the Workbench
 * helper, opens the file, and reads results back in one of two ways: through the editor's adapters
 * (its StyledText control and its ProjectionViewer) or through a fresh
 * RAMLSourceViewerConfiguration. The workbench is reset after every test, so the tests share no
 * projects or editors.
 */
package org.tellanor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Test;
import org.tellanor.editor.hyperlink.RAMLFileHyperlinkDetector;
import org.tellanor.editor.tests.Workbench;

public class RAMLEditorTest
{
    /**
     * Shared document for the color test; offsets into it are found with indexOf, so each searched
     * word must first occur where the test expects it.
     */
    private static final String API = "#%RAML 1.0\ntitle: Users\n/users:\n  get:\n    description: <<name>> list\n";

    @After
    public void tearDown() throws Exception
    {
        Workbench.reset();
    }

    @Test
    public void colorsResourceMethodPlainKeysAndParameters() throws Exception
    {
        IProject project = Workbench.javaProject("colors");
        IFile file = Workbench.file(project, "src/api.raml", API);
        IEditorPart editor = Workbench.open(file);
        assertTrue(editor instanceof RAMLEditor);
        StyledText text = (StyledText) editor.getAdapter(Control.class);
        // Lets pending UI events run so the editor's coloring has reached the widget before its
        // style ranges are read.
        Workbench.processEvents();

        assertColor("resourceKey", text, API.indexOf("/users"));
        assertColor("methodKey", text, API.indexOf("get:"));
        assertColor("key", text, API.indexOf("title"));
        // Adding 2 skips the opening angle brackets, so the offset falls on the n of name inside
        // the parameter.
        assertColor("parameter", text, API.indexOf("<<name>>") + 2);

        // A fresh scanner whose first range starts inside a line.
        IPresentationRepairer repairer = new RAMLSourceViewerConfiguration().getPresentationReconciler(null).getRepairer(IDocument.DEFAULT_CONTENT_TYPE);
        repairer.setDocument(new Document(API));
        TextPresentation presentation = new TextPresentation();
        // The region starts at get:, two columns into its line, so the repairer begins scanning
        // mid-line instead of at a line start.
        repairer.createPresentation(presentation, new TypedRegion(API.indexOf("get:"), 4, IDocument.DEFAULT_CONTENT_TYPE));
        // The mid-line scan must give get: the same foreground that the full editor coloring gave
        // it.
        assertEquals(text.getStyleRangeAtOffset(API.indexOf("get:")).foreground, presentation.getFirstStyleRange().foreground);
    }

    @Test
    public void foldsTheElementsWhoseValueSpansLines() throws Exception
    {
        String api = "#%RAML 1.0\ntitle: Users\ndescription: All the\n  users\n/users:\n  get:\n    description: all\n"
                + "    displayName: list\n  post:\n    description: add\n  /{id}:\n    get:\n      description: one\n      displayName: one\nversion: v1\n";
        IFile file = Workbench.file(Workbench.javaProject("folding"), "src/api.raml", api);
        ProjectionViewer viewer = (ProjectionViewer) Workbench.open(file).getAdapter(ITextOperationTarget.class);
        ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
        // Folding arrives after the editor opens, so the test waits until the projection model
        // holds an annotation.
        Workbench.waitUntil("the folding is set", () -> model.getAnnotationIterator().hasNext());

        // First line of each folded region, and the last line with text in it.
        IDocument document = viewer.getDocument();
        // TreeMap keeps the entries sorted by start line, so the string compared below does not
        // depend on the model's iteration order.
        Map<Integer, Integer> lines = new TreeMap<Integer, Integer>();
        for (Iterator<Annotation> annotations = model.getAnnotationIterator(); annotations.hasNext();)
        {
            Position region = model.getPosition(annotations.next());
            // Trailing blanks and line breaks are dropped, so the end offset lands on the last
            // character with text rather than on the start of the next line.
            String text = document.get(region.getOffset(), region.getLength()).stripTrailing();
            lines.put(document.getLineOfOffset(region.getOffset()), document.getLineOfOffset(region.getOffset() + text.length()));
        }
        assertEquals("{2=3, 4=13, 5=7, 10=13, 11=13}", lines.toString());
    }

    @Test
    public void includePathLinksToTheIncludedFile() throws Exception
    {
        String api = "#%RAML 1.0\ntitle: Users\ntypes: !include types.raml\ndocumentation: !include plugin.xml\n";
        IProject project = Workbench.javaProject("links");
        IFile types = Workbench.file(project, "src/types.raml", "#%RAML 1.0 Library\n");
        RAMLEditor editor = (RAMLEditor) Workbench.open(Workbench.file(project, "src/api.raml", api));
        ProjectionViewer viewer = (ProjectionViewer) editor.getAdapter(ITextOperationTarget.class);
        RAMLSourceViewerConfiguration configuration = new RAMLSourceViewerConfiguration();
        configuration.setEditor(editor);
        IHyperlinkDetector detector = null;
        for (IHyperlinkDetector each : configuration.getHyperlinkDetectors(viewer))
        {
            // Keeps the last RAMLFileHyperlinkDetector the configuration returns and ignores the
            // other detectors.
            detector = each instanceof RAMLFileHyperlinkDetector ? each : detector;
        }

        // An offset on a key, not on an include path, gives no links.
        assertNull(detector.detectHyperlinks(viewer, new Region(api.indexOf("types:"), 0), false));
        // The offset is two characters into types.raml, yet the link region must cover the whole
        // path.
        IHyperlink[] links = detector.detectHyperlinks(viewer, new Region(api.indexOf("pes.raml"), 0), false);
        assertEquals(1, links.length);
        IRegion region = links[0].getHyperlinkRegion();
        assertEquals("types.raml", api.substring(region.getOffset(), region.getOffset() + region.getLength()));
        links[0].open();
        // Opening the link must make the included workspace file the input of the active editor.
        assertEquals(types, Workbench.page().getActiveEditor().getEditorInput().getAdapter(IFile.class));

        // Found only inside a bundle on the class path: not a workspace file, nothing opens.
        Workbench.page().activate(editor);
        detector.detectHyperlinks(viewer, new Region(api.indexOf("plugin.xml"), 0), false)[0].open();
        assertEquals(editor, Workbench.page().getActiveEditor());
    }

    private void assertColor(String token, StyledText text, int offset)
    {
        // The expected color is read from the plugin's preference store under the token name plus
        // the COLOR suffix. The token name is also the assertion message, so a failure names the
        // token.
        RGB expected = PreferenceConverter.getColor(Activator.getDefault().getPreferenceStore(), token + RAMLSourceViewerConfiguration.COLOR);
        assertEquals(token, expected, text.getStyleRangeAtOffset(offset).foreground.getRGB());
    }
}
