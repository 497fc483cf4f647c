/*
 * Stand-in for an outside metadata library's data type (not served by any registry): only the
 * type, which the plug-in's ParameterWrapper names as a return type.
 */
package org.mule.common.metadata.datatype;

public enum DataType
{
}
