/*
 * Editor filter that matches any workbench part that is a TextEditor or a subclass of it. It adds
 * the active part to the set only when that check passes, which is what makes the cast safe to
 * perform.
 */
package org.tellanor.editor.util;

import java.util.Set;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * Accepts every text editor.
 */
public class DefaultTextEditorFilter implements IEditorFilter {

    @Override
    public boolean applies(IWorkbenchPart part) {
        return part instanceof TextEditor;
    }

    @Override
    public void addIfMatches(Set<TextEditor> set, IWorkbenchPart activeEditor) {
        if (applies(activeEditor)) {
            set.add((TextEditor) activeEditor);
        }
    }
}
