package org.tellanor.editor;

import java.util.List;

/**
 * One contribution to org.tellanor.defaultEditorFilter: the editor to open by default for files of
 * projects with the given nature whose path contains the given path.
 */
public class RamlEditorConfig
{
    private final String projectKindId;
    private final String path;
    private final String editorId;
    private final List<String> fileExtensions;

    public RamlEditorConfig(String projectKindId, String path, String editorId, List<String> fileExtensions)
    {
        this.projectKindId = projectKindId;
        this.path = path;
        this.editorId = editorId;
        this.fileExtensions = fileExtensions;
    }

    public String getProjectKindId()
    {
        return projectKindId;
    }

    public String getPath()
    {
        return path;
    }

    public String getEditorId()
    {
        return editorId;
    }
}
