package org.tellanor.editor;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;

/**
 * Content describer for policy yaml files; reports every input as invalid.
 */
public class PolicyYamlContentDescriber implements IContentDescriber {
    @Override
    public int describe(InputStream contents, IContentDescription description) throws IOException {
        // This describer never claims any content.
        return INVALID;
    }

    @Override
    public QualifiedName[] getSupportedOptions() {
        // Null means no options are supported; the description is never filled in.
        return null;
    }
}
