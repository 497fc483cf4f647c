package org.tellanor.editor.compatibility.validation;

/**
 * A place to mark: the included file it is in (empty for the validated file), 1-based lines,
 * 0-based columns and an {@link org.eclipse.core.resources.IMarker} severity.
 */
public class ErrorInfoWrapper {

    private final String includeName;
    /**
     * 1-based: the parser's 0-based line plus one.
     */
    private final int startLine;
    private final int endLine;
    /**
     * 0-based, passed through unchanged from the parser.
     */
    private final int startColumn;
    private final int endColumn;
    /**
     * One of the IMarker.SEVERITY_* constants. ValidationResult10Wrapper always sets
     * SEVERITY_ERROR.
     */
    private final int severity;

    public ErrorInfoWrapper(String includeName, int startLine, int endLine, int startColumn, int endColumn, int severity) {
        this.includeName = includeName;
        this.startLine = startLine;
        this.endLine = endLine;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
        this.severity = severity;
    }

    /**
     * The included file's path relative to the root file's folder; empty for the root file.
     */
    public String getIncludeName() {
        return includeName;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public int getSeverity() {
        return severity;
    }
}
