/*
 * Enumerates eight HTTP request methods, from GET through TRACE.
 */
package org.tellanor.editor.compatibility.model;

public enum MethodType
{
    GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS, TRACE
}
