/*
 * Declares a yes-or-no test on folders and files, one overload each.
 */
package org.tellanor.editor.validation;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

public interface ValidationFileFilter
{

    public boolean accepts(IFolder resource);

    public boolean accepts(IFile resource);
}
