/*
 * Adapts a parsed document model (`Raml`) to the editor's wrapper interfaces so callers can walk
 * resources, actions, bodies, parameters and security without touching the model types. The
 * constructor builds the model once from a `Reader` through `RamlDocumentBuilder`, and every later
 * call reads that model and returns new lightweight wrappers around its nodes. Most map-returning
 * methods replace a null model map with an empty one and hand back Guava `transformValues` views,
 * which apply the wrapping function again on each lookup. Resources are flattened depth-first by
 * recursion, and security references are resolved by name against the document's security scheme
 * maps.
 */
package org.tellanor.editor.compatibility.model;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.common.metadata.datatype.DataType;
import org.tellanor.model.Action;
import org.tellanor.model.ActionType;
import org.tellanor.model.MimeType;
import org.tellanor.model.ParamType;
import org.tellanor.model.Raml;
import org.tellanor.model.Resource;
import org.tellanor.model.Response;
import org.tellanor.model.SecurityReference;
import org.tellanor.model.SecurityScheme;
import org.tellanor.model.SecuritySettings;
import org.tellanor.model.parameter.AbstractParam;
import org.tellanor.model.parameter.FormParameter;
import org.tellanor.parser.loader.ResourceLoader;
import org.tellanor.parser.visitor.RamlDocumentBuilder;

/**
 * Holds one parsed model; the nested wrapper classes are inner classes, so they can read `raml`
 * and the shared helpers directly.
 */
public class Raml08Wrapper implements RamlWrapper {

    /**
     * Assigned once in the constructor and read by every method and inner wrapper.
     */
    private final Raml raml;

    /**
     * Wraps a single `Resource` node; its own inner wrappers reuse the parameter and body
     * conversion helpers declared here.
     */
    private final class Resource08Wrapper implements ResourceWrapper {

        private final Resource resource;

        public Resource08Wrapper(Resource resource) {
            this.resource = resource;
        }

        @Override
        public String toString() {
            return getUri();
        }

        @Override
        public LinkedHashMap<String, Optional<ParameterWrapper>> getResolvedUriParameters() {
            // Starts the recursion at this resource, so the result also includes the URI
            // parameters declared on every ancestor.
            return getHierarchicallyOrderedResolvedUriParameters(resource);
        }

        // Parent resources' URI parameters are added first, so the map is ordered from the root down.
        private LinkedHashMap<String, Optional<ParameterWrapper>> getHierarchicallyOrderedResolvedUriParameters(Resource current) {
            // Recursion ends at a resource with no parent, which creates the map; each level then
            // adds its own parameters on return. If a child redeclares a name, e.g. root declares
            // `id` and the child declares `id` again, the key keeps the root's position in the
            // `LinkedHashMap` but takes the child's value.
            Resource parent = current.getParentResource();
            LinkedHashMap<String, Optional<ParameterWrapper>> accumulatedParameters;
            if (parent == null) {
                accumulatedParameters = new LinkedHashMap<String, Optional<ParameterWrapper>>();
            } else {
                accumulatedParameters = getHierarchicallyOrderedResolvedUriParameters(parent);
            }

            // A null parameter map is treated as empty; a name mapped to null becomes
            // `Optional.absent()` rather than a wrapper.
            Map<String, Optional<ParameterWrapper>> wrappers = parametersToOptionalWrappers(current.getUriParameters());
            accumulatedParameters.putAll(wrappers);
            return accumulatedParameters;
        }

        /**
         * Returns a live view: each `get` or iteration builds a new `Parameter08Wrapper`, so
         * identity comparisons between calls do not hold.
         */
        private Map<String, ParameterWrapper> parametersToWrappers(Map<String, ? extends AbstractParam> parameters) {
            return Maps.transformValues(defaultTo(parameters, new HashMap<String, AbstractParam>()), parameterToWrapper());
        }

        /**
         * Same as `parametersToWrappers`, except that null values are wrapped as absent Optionals
         * and never passed to the wrapper constructor.
         */
        private Map<String, Optional<ParameterWrapper>> parametersToOptionalWrappers(Map<String, ? extends AbstractParam> parameters) {
            return Maps.transformValues(defaultTo(parameters, new HashMap<String, AbstractParam>()), parameterToOptionalWrapper());
        }

        private Function<AbstractParam, ParameterWrapper> parameterToWrapper() {
            return new Function<AbstractParam, ParameterWrapper>() {
                @Override
                public ParameterWrapper apply(AbstractParam input) {
                    return new Parameter08Wrapper(input);
                }
            };
        }

        private Function<AbstractParam, Optional<ParameterWrapper>> parameterToOptionalWrapper() {
            return new Function<AbstractParam, Optional<ParameterWrapper>>() {
                @Override
                public Optional<ParameterWrapper> apply(AbstractParam input) {
                    if (input == null) return Optional.absent();

                    ParameterWrapper parameterWrapper = new Parameter08Wrapper(input);
                    return Optional.of(parameterWrapper);
                }
            };
        }

        @Override
        public List<String> getActionNames() {
            // Names are the enum constant names of the action-map keys, e.g. a `GET` key gives
            // "GET", in the map's key iteration order.
            return FluentIterable.from(resource.getActions().keySet()).transform(new Function<ActionType, String>() {
                @Override
                public String apply(ActionType input) {
                    return input.name();
                }
            }).toList();
        }

        @Override
        public ActionWrapper getAction(String method) {
            // Gives null when the resource has no action for `method`; otherwise a new wrapper is
            // built on each call.
            Action action = resource.getAction(method);
            if (action == null) return null;
            return new Action08Wrapper(action);
        }

        /**
         * Wraps one `Action`, exposing its parameter, body and response maps as wrapped views.
         */
        private final class Action08Wrapper implements ActionWrapper {
            private final Action action;

            private Action08Wrapper(Action action) {
                this.action = action;
            }

            @Override
            public String toString() {
                String name = getName();
                // Keeps only the first letter upper-case, e.g. "DELETE" becomes "Delete".
                return String.valueOf(name.charAt(0)).toUpperCase() + name.substring(1).toLowerCase();
            }

            @Override
            public Map<String, ParameterWrapper> getQueryParameters() {
                // Query parameters stay keyed by name; a null map from the model yields an empty
                // view.
                return parametersToWrappers(defaultTo(action.getQueryParameters(), new HashMap<String, AbstractParam>()));
            }

            @Override
            public Map<String, ParameterWrapper> getHeaders() {
                return parametersToWrappers(defaultTo(action.getHeaders(), new HashMap<String, AbstractParam>()));
            }

            @Override
            public Map<String, BodyTypeWrapper> getBody() {
                // Body entries stay keyed as in the model, and each `MimeType` value becomes a
                // `BodyType08Wrapper` when it is read.
                return Maps.transformValues(defaultTo(action.getBody(), new HashMap<String, MimeType>()), mimeTypeToBodyTypeWrapper());
            }

            @Override
            public Map<String, ResponseWrapper> getResponses() {
                // Response keys pass through unchanged; each value is wrapped lazily as a
                // `Response08Wrapper`.
                return Maps.transformValues(defaultTo(action.getResponses(), new HashMap<String, Response>()), new Function<Response, ResponseWrapper>() {
                    @Override
                    public ResponseWrapper apply(Response input) {
                        return new Response08Wrapper(input);
                    }
                });
            }

            @Override
            public String getName() {
                return action.getType().name();
            }

            @Override
            public boolean hasBody() {
                return action.hasBody();
            }

        }

        /**
         * Shared by the action and response `getBody` views, so both expose bodies through the
         * same wrapper type.
         */
        private Function<MimeType, BodyTypeWrapper> mimeTypeToBodyTypeWrapper() {
            return new Function<MimeType, BodyTypeWrapper>() {
                @Override
                public BodyTypeWrapper apply(MimeType input) {
                    return new BodyType08Wrapper(input);
                }
            };
        }

        /**
         * Wraps one `Response`; bodies and headers use the same null-to-empty and lazy-wrapping
         * rules as actions.
         */
        private final class Response08Wrapper implements ResponseWrapper {
            private final Response response;

            public Response08Wrapper(Response response) {
                this.response = response;
            }

            @Override
            public Map<String, BodyTypeWrapper> getBody() {
                return Maps.transformValues(defaultTo(response.getBody(), new HashMap<String, MimeType>()), mimeTypeToBodyTypeWrapper());
            }

            @Override
            public Map<String, ParameterWrapper> getHeaders() {
                return parametersToWrappers(defaultTo(response.getHeaders(), new HashMap<String, AbstractParam>()));
            }
        }

        /**
         * Wraps one `MimeType` body declaration; media type, schema and example strings are
         * returned as the model holds them.
         */
        private final class BodyType08Wrapper implements BodyTypeWrapper {
            private final MimeType input;

            private BodyType08Wrapper(MimeType input) {
                this.input = input;
            }

            @Override
            public String getMediaType() {
                return input.getType();
            }

            @Override
            public String getSchema() {
                return input.getSchema();
            }

            @Override
            public String getExample() {
                return input.getExample();
            }

            @Override
            public Map<String, List<ParameterWrapper>> getFormParameters() {
                // Each form-parameter name maps to a list; that list is converted to an immutable
                // list of wrappers only when its entry is read. Inside `apply`, `input` is the
                // list, not the `MimeType` field.
                return Maps.transformValues(defaultTo(input.getFormParameters(), new HashMap<String, List<FormParameter>>()), new Function<List<FormParameter>, List<ParameterWrapper>>() {
                    @Override
                    public List<ParameterWrapper> apply(List<FormParameter> input) {
                        return FluentIterable.from(input).transform(parameterToWrapper()).toList();
                    }
                });
            }
        }

        private final class Parameter08Wrapper implements ParameterWrapper {
            private final AbstractParam input;

            private Parameter08Wrapper(AbstractParam input) {
                this.input = input;
            }

            @Override
            public String getDefaultValue() {
                // A missing default is reported as "" instead of null.
                return input.getDefaultValue() != null ? input.getDefaultValue() : "";
            }


            @Override
            public DataType getDataType() {
                DataType dt;
                // A non-empty enumeration takes precedence over the declared type, e.g. a string
                // parameter with values [a, b] reports `ENUM`.
                if ((input.getEnumeration() != null) && (!input.getEnumeration().isEmpty())) {
                    dt = DataType.ENUM;
                } else
                {
                    // Maps `NUMBER` to `DECIMAL` and `DATE` to `DATE_TIME`; `FILE` and any other
                    // type fall back to `STRING`.
                    switch (input.getType())
                    {
                        case STRING:
                            dt = DataType.STRING;
                            break;
                        case NUMBER:
                            dt = DataType.DECIMAL;
                            break;
                        case INTEGER:
                            dt = DataType.INTEGER;
                            break;
                        case DATE:
                            dt = DataType.DATE_TIME;
                            break;
                        case FILE:
                            dt = DataType.STRING;
                            break;
                        case BOOLEAN:
                            dt = DataType.BOOLEAN;
                            break;
                        default:
                            dt = DataType.STRING;
                    };
                }
                return dt;
            }


            @Override
            public String getDescription() {
                return input.getDescription();
            }

            @Override
            public String getExample() {
                return input.getExample();
            }

            @Override
            public String getDisplayName() {
                return input.getDisplayName();
            }

            @Override
            public List<String> getEnumeration() {
                // Returned as stored in the model; it may be null, as the check in `getDataType`
                // allows.
                return input.getEnumeration();
            }

        }

        @Override
        public String getUri() {
            return resource.getUri();
        }

        @Override
        public List<ActionWrapper> getActions() {
            // Each call builds new action wrappers, in the iteration order of the resource's
            // action map.
            Collection<Action> actions = resource.getActions().values();
            if (actions == null) return Collections.emptyList();
            return FluentIterable.from(actions).transform(new Function<Action, ActionWrapper>() {
                @Override
                public ActionWrapper apply(Action action) {
                    return new Action08Wrapper(action);
                }
            }).toList();
        }

    }

    /**
     * Parsing happens eagerly here: the builder receives the loader and the location string, and
     * its result is cast to `Raml`.
     */
    public Raml08Wrapper(Reader reader, ResourceLoader resourceLoader, String ramlLocation) {
        RamlDocumentBuilder ramlDocumentBuilder = new RamlDocumentBuilder(resourceLoader);
        this.raml = (Raml) ramlDocumentBuilder.build(reader, ramlLocation);
    }

    @Override
    public String getBaseUri() {
        return raml.getBaseUri();
    }


    @Override
    public String getVersion() {
        return raml.getVersion();
    }

    @Override
    public List<String> flattenResourcePaths() {
        // Collects full paths in pre-order, so a parent path always comes before the paths of its
        // children.
        List<String> flattenResourcePaths = new LinkedList<String>();

        // Top-level keys start from an empty prefix, and a null resource map gives an empty list.
        addSubResources(flattenResourcePaths, "", defaultTo(raml.getResources(), Collections.<String,Resource>emptyMap()));

        return flattenResourcePaths;
    }

    private void addSubResources(List<String> allResources, String parentPath, Map<String, Resource> resourcesMap) {
        for (Map.Entry<String, Resource> resourceEntry : resourcesMap.entrySet()) {
            // A path is the parent path concatenated with the key, e.g. "/users" with child
            // "/{id}" gives "/users" then "/users/{id}".
            allResources.add(parentPath + resourceEntry.getKey());

            Map<String, Resource> resources = resourceEntry.getValue().getResources();
            // Leaf resources with an empty child map end the recursion.
            if(resources.size() > 0) {
                addSubResources(allResources, parentPath + resourceEntry.getKey(), resources);
            }
        }
    }

    @Override
    public Resource08Wrapper getResource(String path) {

        // Lookup by path is delegated to the model; an unknown path returns null.
        Resource resource = raml.getResource(path);
        if (resource == null) return null;
        return new Resource08Wrapper(resource);
    }

    /**
     * Resolves its scheme once, at construction, from the reference name; every getter then works
     * on that cached Optional.
     */
    private final class Security08Wrapper implements SecurityWrapper {
        private final Optional<SecurityScheme> scheme;

        public Security08Wrapper(SecurityReference reference) {
            this.scheme = findSecurityScheme(reference.getName());
        }

        @Override
        public SecurityType getType() {
            // "code" wins over "credentials" when an OAuth2 scheme lists both grants. An OAuth2
            // scheme with neither grant, an unmatched type, or no scheme found at all each gives
            // `NONE`.
            return scheme.transform(new Function<SecurityScheme, SecurityType>() {
                @Override
                public SecurityType apply(SecurityScheme scheme) {
                    String type = scheme.getType();
                    // When an OAuth2 scheme has null settings, control moves to the basic and
                    // digest checks, and then to `NONE` if neither matches.
                    if (RamlUtils.isOAuth2Reference(type) && scheme.getSettings() != null)
                    {
                        List<String> authorizationGrants = scheme.getSettings().getAuthorizationGrants();
                        if (authorizationGrants.contains("code"))
                        {
                            return SecurityType.OAUTH2_CODE;
                        } else if (authorizationGrants.contains("credentials"))
                        {
                            return SecurityType.OAUTH2_CREDENTIALS;
                        }
                    } else if (RamlUtils.isBasicAuthReference(type))
                    {
                        return SecurityType.BASIC_AUTH;
                    } else if (RamlUtils.isDigestAuthReference(type))
                    {
                        return SecurityType.DIGEST_AUTH;
                    }
                    return SecurityType.NONE;
                }
            }).or(SecurityWrapper.SecurityType.NONE);
        }

        private Optional<SecurityScheme> findSecurityScheme(final String schemeName) {

            // Schemes are stored as a list of maps, and the first map containing the name supplies
            // the scheme; a null list yields absent.
            List<Map<String, SecurityScheme>> securitySchemes = raml.getSecuritySchemes();
            return FluentIterable.from(defaultTo(securitySchemes, new ArrayList<Map<String, SecurityScheme>>())).firstMatch(new Predicate<Map<String, SecurityScheme>>() {
                @Override
                public boolean apply(Map<String, SecurityScheme> map) {
                    return map.containsKey(schemeName);
                }
            }).transform(new Function<Map<String, SecurityScheme>, SecurityScheme>() {
                @Override
                public SecurityScheme apply(Map<String, SecurityScheme> map) {
                    return map.get(schemeName);
                }
            });
        }

        @Override
        public String getAccessTokenUri() {
            // Null when the scheme is missing or has no settings; this also holds for
            // `getAuthorizationUri` and `getScopes`.
            return getSettings().transform(new Function<SecuritySettings, String>() {
                @Override
                public String apply(SecuritySettings settings) {
                    return settings.getAccessTokenUri();
                }
            }).orNull();
        }

        @Override
        public String getAuthorizationUri() {
            return getSettings().transform(new Function<SecuritySettings, String>() {
                @Override
                public String apply(SecuritySettings settings) {
                    return settings.getAuthorizationUri();
                }
            }).orNull();
        }

        @Override
        public List<String> getScopes() {
            return getSettings().transform(new Function<SecuritySettings, List<String>>() {
                @Override
                public List<String> apply(SecuritySettings settings) {
                    return settings.getScopes();
                }
            }).orNull();
        }

        /**
         * Collapses the nested Optional, so a missing scheme and null settings both give absent.
         */
        private Optional<SecuritySettings> getSettings() {
            return scheme.transform(new Function<SecurityScheme, Optional<SecuritySettings>>() {
                @Override
                public Optional<SecuritySettings> apply(SecurityScheme input) {
                    return Optional.fromNullable(input.getSettings());
                }
            }).or(Optional.<SecuritySettings>absent());
        }
    }


    @Override
    public List<SecurityWrapper> getSecurityOptions() {
        // One wrapper per reference in the document-level `securedBy` list, kept in list order.
        return FluentIterable.from(raml.getSecuredBy()).transform(new Function<SecurityReference, SecurityWrapper>() {
            @Override
            public SecurityWrapper apply(SecurityReference reference) {
                return new Security08Wrapper(reference);
            }
        }).toList();
    }

    @Override
    public List<ResourceWrapper> getAllResources()
    {
        // Builds the same pre-order as `flattenResourcePaths`: each top-level resource comes
        // before all of its descendants.
        List<ResourceWrapper> resources = new ArrayList<ResourceWrapper>();
        for (Resource resource : raml.getResources().values())
        {
            resources.add(new Resource08Wrapper(resource));
            resources.addAll(retrieveResourcesFrom(resource));
        }
        return resources;
    }

    /**
     * Returns only the descendants of `resource`, never `resource` itself, with each child
     * immediately followed by its own subtree.
     */
    public List<ResourceWrapper> retrieveResourcesFrom(Resource resource)
    {
        List<ResourceWrapper> resources = new ArrayList<ResourceWrapper>();
        for (Resource innerResource : resource.getResources().values())
        {
            resources.add(new Resource08Wrapper(innerResource));
            resources.addAll(retrieveResourcesFrom(innerResource));
        }
        return resources;
    }


    @Override
    public Map<String, String> getConsolidatedSchemas()
    {
        // Returned directly from the model, without wrapping or copying here.
        return raml.getConsolidatedSchemas();
    }

    /**
     * Both arguments are evaluated before the call, so callers build the fallback object even when
     * `object` is non-null.
     */
    private static <T> T defaultTo(T object, T defaultObject)
    {
        return object == null ? defaultObject : object;
    }
}
