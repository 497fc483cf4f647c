/*
 * Describes a body by media type, schema and example, with form parameters listed per string key.
 */
package org.tellanor.editor.compatibility.model;

import java.util.List;
import java.util.Map;

public interface BodyTypeWrapper
{
    String getMediaType();

    String getSchema();
    String getExample();

    Map<String, List<ParameterWrapper>> getFormParameters();
}
