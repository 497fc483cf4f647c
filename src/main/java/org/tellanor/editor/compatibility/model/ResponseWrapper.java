/*
 * One RAML response, exposing its body types and headers as string-keyed maps.
 */
package org.tellanor.editor.compatibility.model;

import java.util.Map;

public interface ResponseWrapper
{

    Map<String, BodyTypeWrapper> getBody();

    Map<String, ParameterWrapper> getHeaders();

}
