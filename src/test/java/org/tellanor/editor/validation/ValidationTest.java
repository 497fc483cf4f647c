/*
 * Checks the markers that validation puts on RAML files. The first test goes through the RAML
 * editor, whose validation runs in the background, so it waits in the UI loop for the expected
 * markers. The other two tests call ValidationService directly on the root and extension files of
 * src, and assert right after. Markers are compared as sorted "severity line message" strings, so
 * marker order and unchecked attributes do not matter.
 */
package org.tellanor.editor.validation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;
import org.tellanor.editor.tests.Workbench;
import org.tellanor.editor.util.FileUtils;
import org.tellanor.editor.util.Pair;

public class ValidationTest
{
    private static final String YAML_ERROR = "mapping values are not allowed here";
    private static final String ORPHAN = "RAML file does not have a header defined and is not referenced by any root RAML file in the project";

    @After
    public void tearDown() throws Exception
    {
        Workbench.reset();
    }

    @Test
    public void editorMarksTypedErrorsErrorsInIncludedFilesAndOrphans() throws Exception
    {
        IProject project = Workbench.javaProject("validation");
        IFile api = Workbench.file(project, "src/api.raml", "#%RAML 1.0\ntitle: API\ntypes: !include types.raml\n");
        IFile types = Workbench.file(project, "src/types.raml", "Person:\n  type: object\n");
        IFile orphan = Workbench.file(project, "src/orphan.raml", "Note:\n  type: string\n");
        List<String> orphanWarning = List.of(marker(IMarker.SEVERITY_WARNING, 1, ORPHAN));
        // The validation below runs while an editor is open on a temporary file outside any
        // project, opened in the default text editor and not activated (false).
        File outside = File.createTempFile("outside", ".raml");
        outside.deleteOnExit();
        IDE.openEditor(Workbench.page(), outside.toURI(), "org.eclipse.ui.DefaultTextEditor", false);
        IDocument apiDocument = document(Workbench.open(api, "org.tellanor.editor.RAMLEditor"));
        // Polling is needed because the editor validates in the background; both conditions must
        // hold in the same check.
        Workbench.waitUntil("orphan.raml is warned about", () -> markers(orphan).equals(orphanWarning) && markers(api).isEmpty());
        assertEquals(List.of(), markers(types));

        String error = "version: a: b\n";
        apiDocument.replace(apiDocument.getLength(), 0, error);
        Workbench.waitUntil("the typed error is marked", () -> markers(api).equals(List.of(marker(IMarker.SEVERITY_ERROR, 4, YAML_ERROR)))
                && markers(orphan).equals(orphanWarning));
        assertEquals(3, apiDocument.getLineOfOffset(Workbench.markers(api)[0].getAttribute(IMarker.CHAR_START, -1)));

        // Removes exactly the appended text by its length, which restores the original content.
        apiDocument.replace(apiDocument.getLength() - error.length(), error.length(), "");
        Workbench.waitUntil("the error marker is cleared", () -> markers(api).isEmpty() && markers(types).isEmpty() && markers(orphan).equals(orphanWarning));

        IDocument typesDocument = document(Workbench.open(types, "org.tellanor.editor.RAMLEditor"));
        typesDocument.replace(typesDocument.getLength(), 0, "  example: a: b\n");
        Workbench.waitUntil("the included file's error is marked there and at the include",
                () -> markers(types).equals(List.of(marker(IMarker.SEVERITY_ERROR, 3, YAML_ERROR)))
                        && markers(api).equals(List.of(marker(IMarker.SEVERITY_ERROR, 3, "The included resource types.raml contains errors")))
                        && markers(orphan).equals(orphanWarning));
    }

    @Test
    public void missingIncludeAndUnreferencedTypedFragment() throws Exception
    {
        IProject project = Workbench.javaProject("missing");
        IFile api = Workbench.file(project, "src/api.raml", "#%RAML 1.0\ntitle: API\ntypes: !include missing.raml\n");
        IFile fragment = Workbench.file(project, "src/fragment.raml", "#%RAML 1.0 DataType\ntype: string\n");
        // Runs synchronously, so the markers can be asserted at once without waiting.
        validate(project);
        assertEquals(List.of(marker(IMarker.SEVERITY_ERROR, 3, "Include cannot be found: missing.raml")), markers(api));
        // A file with a typed-fragment header that is never included gets this warning, not the
        // orphan one.
        assertEquals(List.of(marker(IMarker.SEVERITY_WARNING, 1, "RAML typed fragment is not referenced by any root RAML file in the project")),
                markers(fragment));
    }

    @Test
    public void includeChainMarksEachFileOnItAndClearsOnTheNextPass() throws Exception
    {
        IProject project = Workbench.javaProject("chain");
        IFile api = Workbench.file(project, "src/api.raml", "#%RAML 1.0\ntitle: API\ntypes: !include types/person.raml\n");
        IFile person = Workbench.file(project, "src/types/person.raml", "type: object\nproperties:\n  address: !include address.raml\n");
        IFile address = Workbench.file(project, "src/types/address.raml", "type: object\nstreet: a: b\n");
        // The build copies the files into the output folder, which is on the loaders' class path too.
        Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
        validate(project);
        assertEquals(List.of(marker(IMarker.SEVERITY_ERROR, 3, "The included resource types/person.raml contains errors")), markers(api));
        assertEquals(List.of(marker(IMarker.SEVERITY_ERROR, 3, "The included resource types/address.raml contains errors")), markers(person));
        assertEquals(List.of(marker(IMarker.SEVERITY_ERROR, 2, YAML_ERROR)), markers(address));

        // Rewriting address.raml without the error and validating again must remove the markers of
        // the earlier pass from all three files.
        Workbench.file(project, "src/types/address.raml", "type: object\n");
        validate(project);
        assertEquals(List.of(), markers(api));
        assertEquals(List.of(), markers(person));
        assertEquals(List.of(), markers(address));
    }

    private static void validate(IProject project)
    {
        // The left list holds the root RAML files and the right list the extension files found
        // under src.
        Pair<List<IFile>, List<IFile>> files = FileUtils.INSTANCE.retrieveAllRootAndExtensionRamlFiles(project.getFolder("src"));
        new ValidationService().validate(new HashMap<>(), files.getLeft(), files.getRight());
    }

    private static IDocument document(IEditorPart editor)
    {
        // The cast assumes the editor opened is a text editor; any other editor part throws a
        // ClassCastException.
        ITextEditor textEditor = (ITextEditor) editor;
        return textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
    }

    /**
     * For example, marker(IMarker.SEVERITY_WARNING, 1, "x") gives "1 1 x", since warning is 1 and
     * error is 2 in IMarker.
     */
    private static String marker(int severity, int line, String message)
    {
        return severity + " " + line + " " + message;
    }

    private static List<String> markers(IFile file) throws CoreException
    {
        List<String> markers = new ArrayList<>();
        for (IMarker marker : Workbench.markers(file))
        {
            // A marker missing an attribute shows up as -1 or an empty message, so it never equals
            // an expected string with a real line.
            markers.add(marker(marker.getAttribute(IMarker.SEVERITY, -1), marker.getAttribute(IMarker.LINE_NUMBER, -1), marker.getAttribute(IMarker.MESSAGE, "")));
        }
        // Sorting makes the comparison with the expected lists independent of the order in which
        // findMarkers returns the markers.
        Collections.sort(markers);
        return markers;
    }
}
