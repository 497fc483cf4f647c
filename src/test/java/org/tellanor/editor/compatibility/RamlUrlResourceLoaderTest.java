/*
 * Checks that a URL resource loader fetches RAML includes over HTTP, resolved relative to the root
 * file's URL. A local HttpServer serves the FILES map and records each requested path, so the test
 * can compare both the validation errors and the exact requests made. A cancelled progress monitor
 * must stop all fetching.
 */
package org.tellanor.editor.compatibility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.editor.compatibility.model.RamlUrlResourceLoader;
import org.tellanor.editor.compatibility.validation.ValidationResultWrapper;

import com.sun.net.httpserver.HttpServer;

public class RamlUrlResourceLoaderTest
{
    /**
     * The root content is handed to the validator directly, so /api.raml is never requested.
     */
    private static final String ROOT = "#%RAML 1.0\ntitle: Remote API\ntypes:\n  Person: !include types/person.raml\n  Book: !include types/book.raml\n";
    // types/book.raml is not on the server; person.raml's own include resolves beside it.
    private static final Map<String, String> FILES = Map.of("/types/person.raml", "type: object\nproperties:\n  address: !include address.raml\n",
            "/types/address.raml", "type: string\n");

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; the URL is then built from the bound address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the lookup, so requests that end in a 404 are counted too.
            requests.add(path);
            String file = FILES.get(path);
            if (file == null)
            {
                // A length of -1 tells the server there is no response body.
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                byte[] body = file.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            // Closing the exchange ends each request, whether or not a body was sent.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void fetchesTheIncludesBesideAnHttpRoot() throws Exception
    {
        assertEquals(List.of("Include cannot be found: types/book.raml"), errors(new NullProgressMonitor()));
        // Requests follow include order, and address.raml is asked for under /types/, beside
        // person.raml.
        assertEquals(List.of("/types/person.raml", "/types/address.raml", "/types/book.raml"), requests);
    }

    @Test
    public void cancelledMonitorFetchesNothing() throws Exception
    {
        NullProgressMonitor monitor = new NullProgressMonitor();
        monitor.setCanceled(true);
        // With the monitor cancelled, both top-level includes are reported missing, and
        // address.raml is never reached because person.raml is not loaded.
        assertEquals(List.of("Include cannot be found: types/person.raml", "Include cannot be found: types/book.raml"), errors(monitor));
        assertEquals(List.of(), requests);
    }

    private List<String> errors(IProgressMonitor monitor) throws Exception
    {
        String root = "http://localhost:" + server.getAddress().getPort() + "/api.raml";
        List<String> errors = new ArrayList<>();
        // The URL serves as both the root file and its location, with ROOT as its content.
        for (ValidationResultWrapper result : RamlCompatibilityService.loadingFrom(new SingletonResourceLoaderFactory(new RamlUrlResourceLoader(monitor)))
                .createValidator(new File(root), ROOT, root).validate())
        {
            errors.add(result.getMessage());
        }
        return errors;
    }
}
