/*
 * One RAML resource: its URI, actions by method or listed, and resolved URI parameters, each
 * possibly absent.
 */
package org.tellanor.editor.compatibility.model;

import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;

public interface ResourceWrapper
{

    ActionWrapper getAction(String method);

    List<String> getActionNames();

    Map<String, Optional<ParameterWrapper>> getResolvedUriParameters();

    String getUri();

    List<ActionWrapper> getActions();

}
