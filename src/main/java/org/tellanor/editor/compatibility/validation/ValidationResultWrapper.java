package org.tellanor.editor.compatibility.validation;

import java.util.Iterator;

/**
 * One validation error, with where to mark it.
 */
public interface ValidationResultWrapper {

    /**
     * Whether the error sits in an included file rather than in the validated file.
     */
    boolean isInclude();

    /**
     * The parser's message, unchanged.
     */
    String getMessage();

    /**
     * Where the error itself is.
     */
    ErrorInfoWrapper getErrorInfo();

    /**
     * The error's own place first, then each include site outwards to the validated file.
     */
    Iterator<ErrorInfoWrapper> validationIterator();
}
