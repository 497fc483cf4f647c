/*
 * Two-method contract over workbench parts: a test on one part, and an operation taking a
 * text-editor set and a part.
 */
package org.tellanor.editor.util;

import java.util.Set;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.TextEditor;

public interface IEditorFilter {
    boolean applies(IWorkbenchPart part);

    void addIfMatches(Set<TextEditor> set, IWorkbenchPart activeEditor);
}
