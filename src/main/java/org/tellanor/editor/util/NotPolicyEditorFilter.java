/*
 * Narrows DefaultTextEditorFilter.applies: a PolicyEditor is rejected even when the parent test
 * would accept it.
 */
package org.tellanor.editor.util;

import org.eclipse.ui.IWorkbenchPart;
import org.tellanor.editor.PolicyEditor;

public class NotPolicyEditorFilter extends DefaultTextEditorFilter {

   @Override
   public boolean applies(IWorkbenchPart part) {
      if (super.applies(part) && !(part instanceof PolicyEditor)) {
         return true;
      }

      return false;
   }
}
