/*
 * One security scheme, classified into a SecurityType, with the token and authorization URIs and
 * scopes an OAuth 2.0 flow needs.
 */
package org.tellanor.editor.compatibility.model;

import java.util.List;

public interface SecurityWrapper
{

    enum SecurityType {
        OAUTH2_CODE,
        OAUTH2_CREDENTIALS,
        BASIC_AUTH,
        DIGEST_AUTH,
        NONE
    }

    public SecurityType getType();

    public String getAccessTokenUri();

    public String getAuthorizationUri();

    public List<String> getScopes();

}
