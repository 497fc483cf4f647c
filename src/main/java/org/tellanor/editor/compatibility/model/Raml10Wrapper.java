/*
 * Parses a RAML 1.0 document once, at construction, and exposes the model through the RamlWrapper
 * family of interfaces. Resources are flattened depth-first into pairs of full path and resource
 * on each query. The paths serve both as the listed paths and as the keys that getResource
 * matches. Small inner classes adapt resources, methods, responses, parameters, bodies and
 * security references, building fresh maps or lists from the model on each call. Construction
 * throws a RuntimeException when the parse reports errors or the document is RAML 0.8.
 */
package org.tellanor.editor.compatibility.model;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;

import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.mule.common.metadata.datatype.DataType;
import org.tellanor.editor.util.Pair;
import org.tellanor.v2.api.RamlModelBuilder;
import org.tellanor.v2.api.RamlModelResult;
import org.tellanor.v2.api.loader.ResourceLoader;
import org.tellanor.v2.api.model.v10.api.Api;
import org.tellanor.v2.api.model.v10.bodies.Response;
import org.tellanor.v2.api.model.v10.datamodel.ArrayTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.BooleanTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.DateTimeOnlyTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.DateTimeTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.DateTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.ExampleSpec;
import org.tellanor.v2.api.model.v10.datamodel.ExternalTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.FileTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.IntegerTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.NumberTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.StringTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.TimeOnlyTypeDeclaration;
import org.tellanor.v2.api.model.v10.datamodel.TypeDeclaration;
import org.tellanor.v2.api.model.v10.methods.Method;
import org.tellanor.v2.api.model.v10.resources.Resource;
import org.tellanor.v2.api.model.v10.security.SecurityScheme;
import org.tellanor.v2.api.model.v10.security.SecuritySchemeRef;
import org.tellanor.v2.api.model.v10.security.SecuritySchemeSettings;
import org.tellanor.v2.api.model.v10.system.types.AnnotableSimpleType;

public class Raml10Wrapper implements RamlWrapper
{
    /**
     * Each match is one {name} placeholder, and group 1 captures the text between the braces. A
     * literal '.' or '*' may precede it and any run of them may follow. For
     * '/users/{userId}.{ext}', successive find() calls yield 'userId', then 'ext'.
     */
    public static final String URI_PATTERN = "[.*]?\\{([^{}]+)?\\}[.*]*";

    /**
     * Set once by the constructor. Every top-level query, such as paths, resources, security and
     * schemas, starts from this model.
     */
    private final Api api;

    /**
     * The loader and filePath are handed to the model builder, and filePath also appears in both
     * failure messages. Errors are checked before the version, so a document that is both invalid
     * and 0.8 reports as "Invalid RAML".
     */
    public Raml10Wrapper(Reader reader, ResourceLoader resourceLoader, String filePath)
    {
        RamlModelResult result = new RamlModelBuilder(resourceLoader).buildApi(reader, filePath);

        if (result.hasErrors())
        {
            throw new RuntimeException("Invalid RAML '" + filePath + "'");
        }

        if (result.isVersion08())
        {
            throw new RuntimeException("RAML 0.8 '" + filePath + "' tried to be parsed with RAML 1.0 wrapper");
        }

        api = result.getApiV10();
    }

    @Override
    public String getBaseUri()
    {
        // valueOrNull turns a missing baseUri node into null instead of calling value() on it.
        return valueOrNull(api.baseUri());
    }

    @Override
    public String getVersion()
    {
        return valueOrNull(api.version());
    }

    @Override
    public List<String> flattenResourcePaths()
    {
        // Keeps only the path half of each flattened pair. The list is in the same depth-first
        // order as getAllResources, so the two lists line up index by index.
        return FluentIterable.from(flattenResources()).transform(new Function<Pair<String, Resource>, String>()
        {
            @Override
            public String apply(Pair<String, Resource> pair)
            {
                return pair.getLeft();
            }
        }).toList();
    }

    /**
     * Rebuilt on every call, so each path or resource lookup walks the whole resource tree again.
     */
    private List<Pair<String, Resource>> flattenResources()
    {
        List<Pair<String, Resource>> flattenResources = new LinkedList<>();

        addSubResources(api.resources(), "", flattenResources);

        return flattenResources;
    }

    /**
     * Pre-order walk: each resource is added before its children, and its full path is the
     * parent's full path plus its own relative URI. A top-level '/users' with child '/{id}' gives
     * ('/users', users), then ('/users/{id}', child). Siblings keep the order of resources().
     */
    private void addSubResources(List<Resource> resources, String baseResourcePath, List<Pair<String, Resource>> flattenResources)
    {
        for (Resource resource : resources)
        {
            String newBaseResourcePath = baseResourcePath + resource.relativeUri().value();

            flattenResources.add(Pair.of(newBaseResourcePath, resource));

            addSubResources(resource.resources(), newBaseResourcePath, flattenResources);
        }
    }

    @Override
    public List<SecurityWrapper> getSecurityOptions()
    {
        // One SecurityWrapper per API-level securedBy entry, in declaration order.
        return FluentIterable.from(api.securedBy()).transform(new Function<SecuritySchemeRef, SecurityWrapper>()
        {
            @Override
            public SecurityWrapper apply(SecuritySchemeRef securitySchemeRef)
            {
                return new Security10Wrapper(securitySchemeRef);
            }
        }).toList();
    }

    @Override
    public List<ResourceWrapper> getAllResources()
    {
        return FluentIterable.from(flattenResources()).transform(pairToResourceWrapper()).toList();
    }

    @Override
    public ResourceWrapper getResource(final String path)
    {
        // Compares against the concatenated full path with exact, case-sensitive equality and
        // takes the first pre-order match. When nothing matches, the result is null rather than an
        // exception.
        return FluentIterable.from(flattenResources()).firstMatch(new Predicate<Pair<String, Resource>>()
        {
            @Override
            public boolean apply(Pair<String, Resource> pair)
            {
                return pair.getLeft().equals(path);
            }
        }).transform(pairToResourceWrapper()).orNull();
    }

    /**
     * Only the resource half of the pair is wrapped. The wrapper later reports its URI from the
     * model's resourcePath, not from the concatenated path.
     */
    private Function<Pair<String, Resource>, ResourceWrapper> pairToResourceWrapper()
    {
        return new Function<Pair<String, Resource>, ResourceWrapper>()
        {
            @Override
            public ResourceWrapper apply(Pair<String, Resource> pair)
            {
                return new Resource10Wrapper(pair.getRight());
            }
        };
    }

    /**
     * An inner (non-static) class, because the Action10Wrapper and Parameter10Wrapper it creates
     * are inner classes that need the enclosing instance. Outside code must therefore go through a
     * Raml10Wrapper instance to construct one.
     */
    public final class Resource10Wrapper implements ResourceWrapper
    {
        private final Resource resource;

        public Resource10Wrapper(Resource resource)
        {
            this.resource = resource;
        }

        @Override
        public String toString()
        {
            return getUri();
        }

        private Function<Method, ActionWrapper> methodToActionWrapper()
        {
            return new Function<Method, ActionWrapper>()
            {
                @Override
                public ActionWrapper apply(Method method)
                {
                    return new Action10Wrapper(method);
                }
            };
        }

        /**
         * Matches the HTTP verb case-insensitively, so 'get' and 'GET' find the same method. The
         * first match wins, and a verb the resource lacks gives null.
         */
        @Override
        public ActionWrapper getAction(final String methodName)
        {
            return FluentIterable.from(resource.methods()).firstMatch(new Predicate<Method>()
            {
                @Override
                public boolean apply(Method method)
                {
                    return method.method().equalsIgnoreCase(methodName);
                }
            }).transform(methodToActionWrapper()).orNull();
        }

        @Override
        public List<String> getActionNames()
        {
            // Names are upper-cased, the same as Action10Wrapper.getName, and keep the order of
            // resource.methods().
            return FluentIterable.from(resource.methods()).transform(new Function<Method, String>()
            {
                @Override
                public String apply(Method method)
                {
                    return method.method().toUpperCase();
                }
            }).toList();
        }

        @Override
        public LinkedHashMap<String, Optional<ParameterWrapper>> getResolvedUriParameters()
        {
            return getHierarchicallyOrderedResolvedUriParameters(resource);
        }

        /**
         * Recurses up to the top-most ancestor first, then adds each level's parameters on the way
         * back down, so ancestor names come before the resource's own. '/users/{id}' under
         * '/orgs/{org}' yields keys org, then id. A name repeated at a deeper level keeps its
         * first position in the LinkedHashMap but takes the deeper level's value.
         */
        private LinkedHashMap<String, Optional<ParameterWrapper>> getHierarchicallyOrderedResolvedUriParameters(Resource resource)
        {
            LinkedHashMap<String, Optional<ParameterWrapper>> resolvedUriParameters = Optional.fromNullable(resource.parentResource())
                    .transform(new Function<Resource, LinkedHashMap<String, Optional<ParameterWrapper>>>()
                    {
                        @Override
                        public LinkedHashMap<String, Optional<ParameterWrapper>> apply(Resource parent)
                        {
                            return getHierarchicallyOrderedResolvedUriParameters(parent);
                        }
                    })
                    .or(Maps.<String, Optional<ParameterWrapper>>newLinkedHashMap());

            resolvedUriParameters.putAll(getUriParameters(resource));

            return resolvedUriParameters;
        }

        /**
         * Keys come from the placeholders actually present in this level's relative URI, in the
         * order they appear, not from the declared uriParameters. A placeholder with no matching
         * declaration maps to absent, and a declaration with no placeholder is left out.
         */
        private LinkedHashMap<String, Optional<ParameterWrapper>> getUriParameters(Resource resource)
        {
            LinkedHashMap<String, Optional<ParameterWrapper>> uriParameters = new LinkedHashMap<>();

            LinkedHashMap<String, ParameterWrapper> uriParameterDescriptions = getUriParameterDescriptions(resource);

            Pattern pattern = Pattern.compile(URI_PATTERN);

            Matcher matcher = pattern.matcher(resource.relativeUri().value());

            // Each find() resumes after the previous match, so a segment such as '{a}{b}' gives
            // 'a', then 'b'.
            while (matcher.find())
            {
                String parameterName = matcher.group(1);

                uriParameters.put(parameterName, Optional.fromNullable(uriParameterDescriptions.get(parameterName)));
            }

            return uriParameters;
        }

        private LinkedHashMap<String, ParameterWrapper> getUriParameterDescriptions(Resource resource)
        {
            // Indexes the declared URI parameters by name for lookup by placeholder. When a name
            // repeats, the later declaration replaces the earlier one.
            LinkedHashMap<String, ParameterWrapper> uriParameterDescriptons = new LinkedHashMap<>();

            for (TypeDeclaration typeDeclaration : resource.uriParameters())
            {
                uriParameterDescriptons.put(typeDeclaration.name(), new Parameter10Wrapper(typeDeclaration));
            }

            return uriParameterDescriptons;
        }

        @Override
        public String getUri()
        {
            return resource.resourcePath();
        }

        @Override
        public List<ActionWrapper> getActions()
        {
            return FluentIterable.from(resource.methods()).transform(methodToActionWrapper()).toList();
        }
    }

    /**
     * Adapts one HTTP method of a resource. Each getter builds a new map from the model on every
     * call.
     */
    private final class Action10Wrapper implements ActionWrapper
    {
        private final Method method;

        public Action10Wrapper(Method method)
        {
            this.method = method;
        }

        @Override
        public String toString()
        {
            return StringUtils.capitalize(getName());
        }

        @Override
        public Map<String, ResponseWrapper> getResponses()
        {
            // Keyed by the status code text. The HashMap does not keep declaration order, and a
            // repeated code keeps the last response.
            Map<String, ResponseWrapper> statusResponses = new HashMap<>();

            for (Response response : method.responses())
            {
                statusResponses.put(response.code().value(), new Response10Wrapper(response));
            }

            return statusResponses;
        }

        @Override
        public Map<String, ParameterWrapper> getQueryParameters()
        {
            return getParameters(method.queryParameters());
        }

        @Override
        public Map<String, ParameterWrapper> getHeaders()
        {
            return getParameters(method.headers());
        }

        /**
         * Shared by query parameters and headers. Entries are keyed by declared name, the last
         * declaration wins on a repeated name, and declaration order is lost in the HashMap.
         */
        private Map<String, ParameterWrapper> getParameters(Iterable<TypeDeclaration> parameters)
        {
            Map<String, ParameterWrapper> nameParameters = new HashMap<>();

            for (TypeDeclaration parameter : parameters)
            {
                nameParameters.put(parameter.name(), new Parameter10Wrapper(parameter));
            }

            return nameParameters;
        }

        @Override
        public Map<String, BodyTypeWrapper> getBody()
        {
            // Keyed by each body declaration's name, which BodyType10Wrapper reports as the media
            // type.
            Map<String, BodyTypeWrapper> mimeTypeBodies = new HashMap<>();

            for (TypeDeclaration body : method.body())
            {
                mimeTypeBodies.put(body.name(), new BodyType10Wrapper(body));
            }

            return mimeTypeBodies;
        }

        @Override
        public String getName()
        {
            return method.method().toUpperCase();
        }

        @Override
        public boolean hasBody()
        {
            // True only when the method declares at least one body. The map is built just to make
            // this check.
            return getBody() != null && !getBody().isEmpty();
        }
    }

    /**
     * Adapts one response. Body and header maps are rebuilt on each call and keyed by declared
     * name, like the request side.
     */
    private final class Response10Wrapper implements ResponseWrapper
    {
        private final Response response;

        public Response10Wrapper(Response response)
        {
            this.response = response;
        }

        @Override
        public Map<String, BodyTypeWrapper> getBody()
        {
            Map<String, BodyTypeWrapper> types = new HashMap<>();

            for (TypeDeclaration body : response.body())
            {
                types.put(body.name(), new BodyType10Wrapper(body));
            }

            return types;
        }

        @Override
        public Map<String, ParameterWrapper> getHeaders()
        {
            Map<String, ParameterWrapper> types = new HashMap<>();

            for (TypeDeclaration header : response.headers())
            {
                types.put(header.name().toString(), new Parameter10Wrapper(header));
            }

            return types;
        }
    }

    /**
     * An inner (non-static) class, because getDescription calls the enclosing instance's
     * valueOrNull.
     */
    private final class Parameter10Wrapper implements ParameterWrapper
    {
        private TypeDeclaration parameter;

        public Parameter10Wrapper(TypeDeclaration typeDeclaration)
        {
            this.parameter = typeDeclaration;
        }

        @Override
        public String getExample()
        {
            return Raml10Wrapper.getExample(parameter);
        }

        @Override
        public List<String> getEnumeration()
        {
            // Only string and number declarations yield enum values here; any other type returns
            // null, not an empty list. Numbers are turned into text by their own toString, so
            // Integer 1 and Double 2.5 give '1' and '2.5'.
            if (parameter instanceof StringTypeDeclaration)
            {
                return ((StringTypeDeclaration) parameter).enumValues();
            }
            else if (parameter instanceof NumberTypeDeclaration)
            {
                List<Number> numbers = ((NumberTypeDeclaration) parameter).enumValues();

                return FluentIterable.from(numbers).transform(Functions.toStringFunction()).toList();
            }
            return null;
        }

        @Override
        public String getDisplayName()
        {
            return parameter.displayName().value();
        }

        @Override
        public String getDescription()
        {
            return valueOrNull(parameter.description());
        }

        @Override
        public String getDefaultValue()
        {
            return parameter.defaultValue();
        }

        @Override
        public DataType getDataType()
        {
            // An enumeration takes priority over the declared kind, so a string parameter with
            // enum values reports ENUM, not STRING.
            List<String> enumeration = getEnumeration();

            if (enumeration != null && !enumeration.isEmpty())
            {
                return DataType.ENUM;
            }

            // Checked in insertion order, and the first isInstance hit wins, so order matters
            // wherever one declaration type extends another. Integer is placed before Number, so
            // an integer declaration that is also a number declaration reports INTEGER, not
            // DECIMAL. The map is rebuilt on every call.
            LinkedHashMap<Class<? extends TypeDeclaration>, DataType> parameterTypes = new LinkedHashMap<>();

            parameterTypes.put(BooleanTypeDeclaration.class, DataType.BOOLEAN);
            parameterTypes.put(DateTypeDeclaration.class, DataType.DATE);
            // Time-only, datetime-only and datetime all map to DATE_TIME; only the date
            // declaration maps to DATE.
            parameterTypes.put(TimeOnlyTypeDeclaration.class, DataType.DATE_TIME);
            parameterTypes.put(DateTimeOnlyTypeDeclaration.class, DataType.DATE_TIME);
            parameterTypes.put(DateTimeTypeDeclaration.class, DataType.DATE_TIME);
            parameterTypes.put(IntegerTypeDeclaration.class, DataType.INTEGER);
            parameterTypes.put(NumberTypeDeclaration.class, DataType.DECIMAL);
            // File declarations report as STRING, the same as plain strings.
            parameterTypes.put(FileTypeDeclaration.class, DataType.STRING);
            parameterTypes.put(StringTypeDeclaration.class, DataType.STRING);
            parameterTypes.put(ArrayTypeDeclaration.class, DataType.LIST);

            for (Map.Entry<Class<? extends TypeDeclaration>, DataType> parameterEntry : parameterTypes.entrySet())
            {
                if (parameterEntry.getKey().isInstance(parameter))
                {
                    return parameterEntry.getValue();
                }
            }

            // Any declaration kind not in the map falls back to STRING.
            return DataType.STRING;
        }
    }

    /**
     * Adapts one request or response body; its declared name is used as the media type.
     */
    private final class BodyType10Wrapper implements BodyTypeWrapper
    {
        private final TypeDeclaration body;

        public BodyType10Wrapper(TypeDeclaration body)
        {
            this.body = body;
        }

        @Override
        public String getMediaType()
        {
            return body.name();
        }

        @Override
        public String getSchema()
        {
            // An external declaration returns its raw schema content, whatever the media type.
            // Otherwise a schema is generated from the type, XML or JSON according to the media
            // type, and any other media type gives null.
            if (body instanceof ExternalTypeDeclaration)
            {
                return ((ExternalTypeDeclaration) body).schemaContent();
            }

            String mediaType = getMediaType();

            if (isXmlType(mediaType))
            {
                return body.toXmlSchema();
            }

            if (isJsonType(mediaType))
            {
                return body.toJsonSchema();
            }

            return null;
        }

        /**
         * Both checks are exact, case-sensitive string comparisons. 'application/json;
         * charset=utf-8' or a '+json' vendor type is not recognised, so getSchema returns null for
         * it.
         */
        private boolean isXmlType(String type)
        {
            return type.equals("application/xml") || type.equals("text/xml");
        }

        private boolean isJsonType(String type)
        {
            return type.equals("application/json");
        }

        @Override
        public Map<String, List<ParameterWrapper>> getFormParameters()
        {
            // Callers get an empty map, never null.
            return Collections.emptyMap();
        }

        @Override
        public String getExample()
        {
            return Raml10Wrapper.getExample(body);
        }
    }

    @Override
    public Map<String, String> getConsolidatedSchemas()
    {
        // Collects only the external schema declarations from api.schemas(), keyed by name, with
        // their raw content. Other declarations are skipped, so a document without external ones
        // gives an empty map.
        Map<String, String> consolidated = new HashMap<>();

        for (TypeDeclaration schema : api.schemas())
        {
            if (schema instanceof ExternalTypeDeclaration)
            {
                consolidated.put(schema.name(), ((ExternalTypeDeclaration) schema).schemaContent());
            }
        }

        return consolidated;
    }

    /**
     * Static helper used by both the parameter and the body wrappers. The single example wins when
     * its value is non-null and non-empty. Otherwise the first entry of the example list is used,
     * and null is returned when neither exists.
     */
    private static String getExample(TypeDeclaration typeDeclaration)
    {
        ExampleSpec exampleSpec = typeDeclaration.example();

        if (exampleSpec != null && !StringUtils.isEmpty(exampleSpec.value()))
        {
            return exampleSpec.value();
        }
        else if (!typeDeclaration.examples().isEmpty())
        {
            return typeDeclaration.examples().get(0).value();
        }

        return null;
    }

    /**
     * Reads value() from a simple model node and turns a missing node into null, so optional
     * fields such as baseUri, version and description do not throw.
     */
    private <T> T valueOrNull(AnnotableSimpleType<T> annotableTypeOrNull)
    {
        return annotableTypeOrNull == null ? null : annotableTypeOrNull.value();
    }

    /**
     * Adapts one securedBy reference. A reference with no resolved scheme behaves as unsecured:
     * its type is NONE and the scope and URI getters return null.
     */
    private final class Security10Wrapper implements SecurityWrapper
    {
        private final Optional<SecurityScheme> securityScheme;

        private Security10Wrapper(SecuritySchemeRef securitySchemeRef)
        {
            securityScheme = Optional.fromNullable(securitySchemeRef.securityScheme());
        }

        @Override
        public SecurityWrapper.SecurityType getType()
        {
            // A missing scheme gives NONE through the final or. For OAuth 2 with settings, 'code'
            // or 'authorization_code' is checked before the credential grants, so a scheme listing
            // both reports OAUTH2_CODE. A scheme listing only other grants, such as 'password',
            // reports NONE.
            return securityScheme.transform(new Function<SecurityScheme, SecurityType>()
            {
                @Override
                public SecurityType apply(SecurityScheme scheme)
                {
                    String type = scheme.type();

                    // An OAuth 2 scheme without settings fails this test and falls through to the
                    // basic and digest checks.
                    if (RamlUtils.isOAuth2Reference(type) && getSettings().isPresent())
                    {
                        Collection<String> authorizationGrants = getSettings().transform(new Function<SecuritySchemeSettings, List<String>>()
                        {
                            @Override
                            public List<String> apply(SecuritySchemeSettings input)
                            {
                                return input.authorizationGrants();
                            }
                        }).or(Collections.<String>emptyList());

                        if (authorizationGrants.contains("code") || authorizationGrants.contains("authorization_code"))
                        {
                            return SecurityType.OAUTH2_CODE;
                        }
                        else if (authorizationGrants.contains("credentials") || authorizationGrants.contains("client_credentials"))
                        {
                            return SecurityType.OAUTH2_CREDENTIALS;
                        }
                    }
                    else if (RamlUtils.isBasicAuthReference(type))
                    {
                        return SecurityType.BASIC_AUTH;
                    }
                    else if (RamlUtils.isDigestAuthReference(type))
                    {
                        return SecurityType.DIGEST_AUTH;
                    }

                    return SecurityType.NONE;
                }
            }).or(SecurityType.NONE);
        }

        @Override
        public List<String> getScopes()
        {
            // Null, not an empty list, when there is no scheme or no settings.
            return getSettings().transform(new Function<SecuritySchemeSettings, List<String>>()
            {
                @Override
                public List<String> apply(SecuritySchemeSettings settings)
                {
                    return settings.scopes();
                }
            }).orNull();
        }

        /**
         * transform yields an Optional holding an Optional. or(absent) unwraps it when settings
         * are missing, and orNull turns either kind of absence into null.
         */
        @Override
        public String getAuthorizationUri()
        {
            // A grant without an authorization URI (client credentials) gives null.
            return getSettings().transform(new Function<SecuritySchemeSettings, Optional<String>>()
            {
                @Override
                public Optional<String> apply(SecuritySchemeSettings settings)
                {
                    return Optional.fromNullable(valueOrNull(settings.authorizationUri()));
                }
            }).or(Optional.<String>absent()).orNull();
        }

        @Override
        public String getAccessTokenUri()
        {
            // Null when there is no scheme or no settings.
            return getSettings().transform(new Function<SecuritySchemeSettings, String>()
            {
                @Override
                public String apply(SecuritySchemeSettings settings)
                {
                    return settings.accessTokenUri().value();
                }
            }).orNull();
        }

        /**
         * Collapses the two optional steps, scheme then settings, into one Optional. transform
         * yields an Optional of an Optional, and or(absent) supplies the inner one, or absent when
         * there is no scheme.
         */
        private Optional<SecuritySchemeSettings> getSettings()
        {
            return securityScheme.transform(new Function<SecurityScheme, Optional<SecuritySchemeSettings>>()
            {
                @Override
                public Optional<SecuritySchemeSettings> apply(SecurityScheme input)
                {
                    return Optional.fromNullable(input.settings());
                }
            }).or(Optional.<SecuritySchemeSettings>absent());
        }
    }
}
