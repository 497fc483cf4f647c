/*
 * Contract for reporting a document's validation results and the files it includes.
 */
package org.tellanor.editor.compatibility.validation;

import java.util.List;
import java.util.Set;

import org.tellanor.editor.util.Pair;

public interface ValidatorWrapper {

    Pair<List<ValidationResultWrapper>, Set<String>> validateAndDetectIncludes();

    List<ValidationResultWrapper> validate();

    Set<String> detectIncludes();
}
