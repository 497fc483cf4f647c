package org.tellanor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Test;
import org.tellanor.editor.tests.Workbench;

public class RAMLEditorTest
{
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
        Workbench.processEvents();

        assertColor("resourceKey", text, API.indexOf("/users"));
        assertColor("methodKey", text, API.indexOf("get:"));
        assertColor("key", text, API.indexOf("title"));
        assertColor("parameter", text, API.indexOf("<<name>>") + 2);
    }

    private void assertColor(String token, StyledText text, int offset)
    {
        RGB expected = PreferenceConverter.getColor(Activator.getDefault().getPreferenceStore(), token + RAMLSourceViewerConfiguration.COLOR);
        assertEquals(token, expected, text.getStyleRangeAtOffset(offset).foreground.getRGB());
    }
}
