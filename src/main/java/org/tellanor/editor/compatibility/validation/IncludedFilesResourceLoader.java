package org.tellanor.editor.compatibility.validation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.tellanor.editor.compatibility.ResourceLoaderCompatibilityWrapper;

/**
 * Serves the editor text of open included files, so that unsaved edits are validated. A resource
 * name (relative to the root file's folder, or absolute) matches an open file whose location ends
 * with it.
 */
public class IncludedFilesResourceLoader implements ResourceLoaderCompatibilityWrapper {

    private final Map<IFile, String> openedIncludedFiles;

    public IncludedFilesResourceLoader(Map<IFile, String> openedIncludedFiles) {
        this.openedIncludedFiles = openedIncludedFiles;
    }

    @Override
    public InputStream fetchResource(String resourceName) {
        // Path writes the name with '/', the separator used by the location strings compared
        // below.
        String path = new Path(resourceName).toString();
        // The first match in the map's iteration order wins. For a HashMap that order is
        // unspecified when two open files end with the same path.
        for (Map.Entry<IFile, String> entry : openedIncludedFiles.entrySet()) {
            // Compared as whole path segments: "types.raml" matches ".../api/types.raml" but not
            // ".../mytypes.raml".
            String location = entry.getKey().getLocation().toString();
            if (location.equals(path) || location.endsWith("/" + path)) {
                return new ByteArrayInputStream(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Null means no open file matches, so the next loader of a composite is tried.
        return null;
    }
}
