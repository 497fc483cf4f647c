/*
 * Stand-in for the RAML parser's suggester (not served by any registry): suggests the RAML 1.0
 * keys that fit the mapping at the caret, from the text alone.
 */
package org.tellanor.v2.internal.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tellanor.v2.api.loader.ResourceLoader;
import org.tellanor.yagi.framework.suggester.CaretContext;
import org.tellanor.yagi.framework.suggester.Suggestion;
import org.tellanor.yagi.framework.suggester.Suggestions;

public class RamlSuggester
{
    private static final String RESOURCE_VALUE = "/<cursor>: ";
    private static final String ANNOTATION_VALUE = "(<cursor>): ";

    private static final List<String> METHODS = Arrays.asList("get", "patch", "put", "post", "delete", "options", "head");

    private static final Map<String, String> ROOT = keys("title", "Short plain-text label of the API",
                                                         "description", "Longer description of the API",
                                                         "version", "Version of the API",
                                                         "baseUri", "URI the resource paths are relative to",
                                                         "baseUriParameters", "Named parameters used in the base URI",
                                                         "protocols", "Protocols the API supports (HTTP, HTTPS)",
                                                         "mediaType", "Default media type of request and response bodies",
                                                         "documentation", "Extra documentation pages of the API",
                                                         "types", "Data type declarations",
                                                         "traits", "Trait declarations that methods can use",
                                                         "resourceTypes", "Resource type declarations that resources can use",
                                                         "annotationTypes", "Annotation type declarations",
                                                         "securitySchemes", "Security scheme declarations",
                                                         "securedBy", "Security schemes that apply to every method of the API",
                                                         "uses", "Libraries imported into the API");

    private static final Map<String, String> RESOURCE = keys("displayName", "Friendly name of the resource",
                                                             "description", "Description of the resource",
                                                             "get", "GET method of the resource",
                                                             "patch", "PATCH method of the resource",
                                                             "put", "PUT method of the resource",
                                                             "post", "POST method of the resource",
                                                             "delete", "DELETE method of the resource",
                                                             "options", "OPTIONS method of the resource",
                                                             "head", "HEAD method of the resource",
                                                             "is", "Traits that apply to every method of the resource",
                                                             "type", "Resource type of the resource",
                                                             "securedBy", "Security schemes that apply to every method of the resource",
                                                             "uriParameters", "Named parameters of the resource's relative URI");

    private static final Map<String, String> METHOD = keys("displayName", "Friendly name of the method",
                                                           "description", "Description of the method",
                                                           "queryParameters", "Query parameters the method accepts",
                                                           "headers", "Request headers the method accepts",
                                                           "queryString", "Type of the whole query string",
                                                           "responses", "Responses of the method, by HTTP status code",
                                                           "body", "Request body of the method",
                                                           "protocols", "Protocols the method supports",
                                                           "is", "Traits that apply to the method",
                                                           "securedBy", "Security schemes that apply to the method");

    private static final Map<String, String> RESPONSE = keys("description", "Description of the response",
                                                             "headers", "Headers of the response",
                                                             "body", "Body of the response");

    private static final Map<String, String> BODY = keys("type", "Type of the body",
                                                         "example", "An example of the body",
                                                         "examples", "Named examples of the body",
                                                         "schema", "Schema of the body (older form of type)",
                                                         "properties", "Properties of the body's object type");

    /**
     * The loader is not read: the suggestions depend on the text alone.
     */
    public RamlSuggester(ResourceLoader resourceLoader)
    {
    }

    /**
     * Suggestions for the caret that stands just after offset, the offset of the last typed
     * character.
     */
    public Suggestions suggestions(String content, int offset)
    {
        CaretContext context = CaretContext.at(content, offset);
        List<String> path = context.getPath();
        List<Suggestion> suggestions = context.keySuggestions(keysAt(path));
        if (path != null && context.getWord().isEmpty() && isResourceLevel(path))
        {
            suggestions.add(new Suggestion("New resource", "A nested resource, relative to its parent", RESOURCE_VALUE,
                                           context.getPrefix()));
            suggestions.add(new Suggestion("New annotation", "An annotation applied here", ANNOTATION_VALUE,
                                           context.getPrefix()));
        }
        return new Suggestions(suggestions, context.getWord());
    }

    /**
     * The root or a resource: where resources can be nested.
     */
    private static boolean isResourceLevel(List<String> path)
    {
        for (String key : path)
        {
            if (!key.startsWith("/"))
            {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> keysAt(List<String> path)
    {
        if (path == null)
        {
            return Collections.emptyMap();
        }
        if (path.isEmpty())
        {
            return ROOT;
        }
        int resources = 0;
        while (resources < path.size() && path.get(resources).startsWith("/"))
        {
            resources++;
        }
        List<String> rest = path.subList(resources, path.size());
        if (resources == 0)
        {
            return Collections.emptyMap();
        }
        if (rest.isEmpty())
        {
            return RESOURCE;
        }
        if (!METHODS.contains(rest.get(0)))
        {
            return Collections.emptyMap();
        }
        rest = rest.subList(1, rest.size());
        if (rest.isEmpty())
        {
            return METHOD;
        }
        if (rest.get(0).equals("responses"))
        {
            if (rest.size() < 2 || !rest.get(1).matches("\\d+"))
            {
                return Collections.emptyMap();
            }
            rest = rest.subList(2, rest.size());
            if (rest.isEmpty())
            {
                return RESPONSE;
            }
        }
        // A body holds its keys directly or under a media type such as application/json.
        if (rest.get(0).equals("body") && (rest.size() == 1 || rest.size() == 2 && rest.get(1).contains("/")))
        {
            return BODY;
        }
        return Collections.emptyMap();
    }

    private static Map<String, String> keys(String... keysAndDescriptions)
    {
        Map<String, String> keys = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndDescriptions.length; i += 2)
        {
            keys.put(keysAndDescriptions[i], keysAndDescriptions[i + 1]);
        }
        return keys;
    }
}
