/*
 * Checks two things about the policy editor in workbench projects. First, it reports problems as
 * markers while the file is edited. Second, it is the default editor only for policy files under
 * src/policies in projects with the policy nature. Nature is the minimal project nature those
 * projects are created with, and markers turns a file's markers into a string that the waits match
 * against.
 */
package org.tellanor.editor.policies;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;
import org.tellanor.editor.PolicyEditor;
import org.tellanor.editor.RAMLEditor;
import org.tellanor.editor.tests.Workbench;

public class PolicyTest
{
    /**
     * Nature id given to the test projects; the choice of editor depends on it.
     */
    private static final String POLICY_NATURE = "org.mule.tooling.core.muleCustomPolicyNature";

    @After
    public void tearDown() throws Exception
    {
        Workbench.reset();
    }

    @Test
    public void marksAMissingNameAndYamlErrorsWhileEditing() throws Exception
    {
        IProject project = Workbench.javaProject("policy", POLICY_NATURE);
        // The file has no name key, and the first wait expects a marker for that.
        final IFile file = Workbench.file(project, "src/policy.yaml", "id: p1\ndescription: d\n");
        ITextEditor editor = (ITextEditor) Workbench.open(file, "org.tellanor.editor.PolicyEditor");
        IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());

        // The validator creates a marker and then sets its attributes, so the wait is for them.
        Workbench.waitUntil("a marker for the missing name", () -> markers(file).matches("\\[1: .*name.*\\]"));

        document.replace(0, 0, "name: P\n");
        // Adding the name on the first line must clear every marker.
        Workbench.waitUntil("no marker once the name is there", () -> markers(file).equals("[]"));

        document.replace(document.getLength(), 0, "bad: a: b\nlast: x\n");
        Workbench.waitUntil("a marker on the line of the YAML error", () -> markers(file).matches("\\[4: .+\\]"));
    }

    @Test
    public void policyEditorIsTheDefaultUnderThePathOfProjectsWithTheNature() throws Exception
    {
        IProject policies = Workbench.javaProject("custom", POLICY_NATURE);
        IProject api = Workbench.javaProject("api");
        String policy = "id: p1\nname: P\n";

        assertTrue(Workbench.open(Workbench.file(policies, "src/policies/policy.yaml", policy)) instanceof PolicyEditor);
        // Same nature but outside src/policies, so the RAML editor opens.
        assertRamlEditor(Workbench.open(Workbench.file(policies, "src/other/policy.yaml", policy)));
        // The right folder but a project without the nature, so the RAML editor opens.
        assertRamlEditor(Workbench.open(Workbench.file(api, "src/policies/policy.yaml", policy)));
    }

    private static void assertRamlEditor(Object editor)
    {
        // Rejects a PolicyEditor even where it would also pass the RAMLEditor check.
        assertTrue(String.valueOf(editor), editor instanceof RAMLEditor && !(editor instanceof PolicyEditor));
    }

    /**
     * The policy project nature, defined in fragment.xml: a nature with nothing to configure.
     */
    public static class Nature implements IProjectNature
    {
        /**
         * Set by the platform through setProject and returned by getProject.
         */
        private IProject project;

        @Override
        public void configure()
        {
        }

        @Override
        public void deconfigure()
        {
        }

        @Override
        public IProject getProject()
        {
            return project;
        }

        @Override
        public void setProject(IProject project)
        {
            this.project = project;
        }
    }

    /**
     * The line and message of each marker of the file.
     */
    private static String markers(IFile file) throws Exception
    {
        List<String> markers = new ArrayList<String>();
        for (IMarker marker : Workbench.markers(file))
        {
            // The defaults -1 and the empty string show up for a marker that lacks a line or a
            // message.
            markers.add(marker.getAttribute(IMarker.LINE_NUMBER, -1) + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
        }
        return markers.toString();
    }
}
