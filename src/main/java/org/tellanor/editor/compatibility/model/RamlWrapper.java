/*
 * Read-only view of a RAML API: base URI, version, security options, resources by path or in full,
 * and consolidated schemas.
 */
package org.tellanor.editor.compatibility.model;

import java.util.List;
import java.util.Map;

public interface RamlWrapper
{

    String getBaseUri();

    String getVersion();

    List<SecurityWrapper> getSecurityOptions();

    List<String> flattenResourcePaths();

    ResourceWrapper getResource(String path);

    List<ResourceWrapper> getAllResources();

    public Map<String, String> getConsolidatedSchemas();

}
