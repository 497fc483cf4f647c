/*
 * Getter-only view of an API action: its query parameters, headers, bodies and responses, plus its
 * name and whether it has a body.
 */
package org.tellanor.editor.compatibility.model;

import java.util.Map;

public interface ActionWrapper
{
    Map<String, ParameterWrapper> getQueryParameters();
    Map<String, ParameterWrapper> getHeaders();

    Map<String, BodyTypeWrapper> getBody();
    Map<String, ResponseWrapper> getResponses();

    String getName();
    boolean hasBody();
}
