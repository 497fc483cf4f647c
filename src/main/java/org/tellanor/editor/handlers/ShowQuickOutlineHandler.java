/*
 * Opens the quick outline popup for the active RAML editor when the command runs; if the active
 * editor is of any other kind, it logs a warning and does nothing.
 */
package org.tellanor.editor.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.tellanor.editor.RAMLEditor;
import org.tellanor.editor.RAMLLog;
import org.tellanor.editor.dialogs.OutlinePopupDialog;

public class ShowQuickOutlineHandler extends AbstractHandler implements IHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IEditorPart editorPart = HandlerUtil.getActiveEditor(event);
        if (!(editorPart instanceof RAMLEditor)) {
            RAMLLog.logger.warning("Editor is not a RAMLEditor. Should always be so for the Show outline command");
            return null;
        }

    	// Opens the popup on the display's active shell; it builds its tree from this editor when
    	// it opens.
    	OutlinePopupDialog outlinePopupDialog = new OutlinePopupDialog(Display.getDefault().getActiveShell(), (RAMLEditor) editorPart);
    	outlinePopupDialog.open();
    	
        return null;
    }
}
