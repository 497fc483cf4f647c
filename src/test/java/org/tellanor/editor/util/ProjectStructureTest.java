/*
 * Looks up a structure contribution by its id and checks that the manager lists it. It then checks
 * that getContributedFilesIn gives exactly the .yaml files directly under src/policies, as
 * file-system paths. A .txt file in that folder and a .yaml file in another folder must both be
 * left out. Last, it checks that the contribution's template holds two empty keys.
 */
package org.tellanor.editor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Test;
import org.tellanor.editor.tests.Workbench;

public class ProjectStructureTest
{
    @After
    public void tearDown() throws Exception
    {
        // Deletes the project after each test, so the next call to javaProject never finds old
        // files.
        Workbench.reset();
    }

    @Test
    public void contributionListsItsFolderFilesOfItsTypeAndGivesItsTemplate() throws Exception
    {
        ProjectStructureContributionManager manager = ProjectStructureContributionManager.getDefault();
        ProjectStructureContribution contribution = manager.getContribution("org.tellanor.editor.tests.policies");
        assertNotNull(contribution);
        assertTrue(manager.getContributions().contains(contribution));

        IProject project = Workbench.javaProject("structure");
        // getLocation().toFile gives the absolute file-system file, which is the form compared
        // against the manager's result.
        File first = Workbench.file(project, "src/policies/first.yaml", "id: first\n").getLocation().toFile();
        File second = Workbench.file(project, "src/policies/second.yaml", "id: second\n").getLocation().toFile();
        Workbench.file(project, "src/policies/notes.txt", "notes\n");
        Workbench.file(project, "src/other/third.yaml", "id: third\n");
        // The result is wrapped in a HashSet so that the order in which files are listed does not
        // matter.
        assertEquals(Set.of(first, second), new HashSet<>(ProjectStructureContributionManager.getContributedFilesIn(project, contribution)));

        try (InputStream template = contribution.getTemplateFile().get().openStream())
        {
            assertEquals("id: \nname: \n", new String(template.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
