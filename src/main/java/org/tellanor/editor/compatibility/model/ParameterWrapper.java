/*
 * Describes one parameter: its default value, data type, description, example, display name and
 * enumeration values.
 */
package org.tellanor.editor.compatibility.model;

import java.util.List;

import org.mule.common.metadata.datatype.DataType;

public interface ParameterWrapper
{
    String getDefaultValue();
    DataType getDataType();
    String getDescription();
    String getExample();
    String getDisplayName();
    List<String> getEnumeration();
}
