/*
 * Overrides applies to accept PolicyEditor instances only, without consulting the inherited
 * DefaultTextEditorFilter test.
 */
package org.tellanor.editor.util;

import org.eclipse.ui.IWorkbenchPart;
import org.tellanor.editor.PolicyEditor;

public class OnlyPolicyEditorFilter extends DefaultTextEditorFilter {


    @Override
    public boolean applies(IWorkbenchPart part) {

        if (part instanceof PolicyEditor) {
            return true;
        }

        return false;
    }

}
