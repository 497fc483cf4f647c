/*
 * A filter that returns true for every folder and every file passed to either overload, so it
 * rejects nothing.
 */
package org.tellanor.editor.validation;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

public class DefaultValidationFileFilter implements ValidationFileFilter
{

    @Override
    public boolean accepts(IFolder resource)
    {
        return true;
    }

    @Override
    public boolean accepts(IFile resource)
    {
        return true;
    }

}
