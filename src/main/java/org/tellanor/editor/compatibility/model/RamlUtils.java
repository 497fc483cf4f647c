/*
 * Static checks that compare a RAML security scheme type string against the exact names for OAuth
 * 2.0, Basic and Digest authentication.
 */
package org.tellanor.editor.compatibility.model;

public class RamlUtils
{

    private static final String DIGEST_AUTHENTICATION_RAML_DEFINITION = "Digest Authentication";
    private static final String BASIC_AUTHENTICATION_RAML_DEFINITION = "Basic Authentication";
    private static final String OAUTH2_RAML_DEFINITION = "OAuth 2.0";

    /**
     * Calling equals on the constant makes a null type return false rather than throw.
     */
    public static boolean isOAuth2Reference(String type)
    {
        return OAUTH2_RAML_DEFINITION.equals(type);
    }

    public static boolean isBasicAuthReference(String type)
    {
        return BASIC_AUTHENTICATION_RAML_DEFINITION.equals(type);
    }

    public static boolean isDigestAuthReference(String type)
    {
        return DIGEST_AUTHENTICATION_RAML_DEFINITION.equals(type);
    }

}
