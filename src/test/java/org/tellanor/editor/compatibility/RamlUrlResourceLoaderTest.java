package org.tellanor.editor.compatibility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tellanor.editor.compatibility.model.RamlUrlResourceLoader;
import org.tellanor.editor.compatibility.validation.ValidationResultWrapper;

public class RamlUrlResourceLoaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fetchesTheIncludeBesideAFileUrlRoot() throws Exception
    {
        write("types.raml", "Person:\n  type: object\n");
        assertEquals(List.of(), errors(new NullProgressMonitor()));
        write("types.raml", "Person: a: b\n");
        assertEquals(List.of("mapping values are not allowed here"), errors(new NullProgressMonitor()));
    }

    @Test
    public void cancelledMonitorFetchesNothing() throws Exception
    {
        write("types.raml", "Person:\n  type: object\n");
        NullProgressMonitor monitor = new NullProgressMonitor();
        monitor.setCanceled(true);
        assertEquals(List.of("Include cannot be found: types.raml"), errors(monitor));
    }

    private void write(String name, String content) throws Exception
    {
        Files.writeString(new File(folder.getRoot(), name).toPath(), content, StandardCharsets.UTF_8);
    }

    private List<String> errors(IProgressMonitor monitor) throws Exception
    {
        // The root's location is its file: URL, so includes are fetched by URL.
        String root = new File(folder.getRoot(), "api.raml").toURI().toURL().toString();
        List<String> errors = new ArrayList<>();
        for (ValidationResultWrapper result : RamlCompatibilityService.loadingFrom(new SingletonResourceLoaderFactory(new RamlUrlResourceLoader(monitor)))
                .createValidator(new File(root), "#%RAML 1.0\ntitle: API\ntypes: !include types.raml\n", "").validate())
        {
            errors.add(result.getMessage());
        }
        return errors;
    }
}
