// Stand-in for Restlet's OAuth extension helper (org.restlet.ext.oauth is not served at 2.5.2),
// written from this app's use: the client-side authenticator of the OAuth 2.0 bearer scheme.
package org.restlet.ext.oauth;

import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Header;
import org.restlet.engine.header.ChallengeWriter;
import org.restlet.engine.security.AuthenticatorHelper;
import org.restlet.util.Series;

/** Writes "Authorization: Bearer &lt;token&gt;", the token being the challenge response's secret. */
public class HttpOAuthHelper extends AuthenticatorHelper {
    public HttpOAuthHelper() {
        super(ChallengeScheme.HTTP_OAUTH_BEARER, true, false);
    }

    @Override
    public void formatResponse(ChallengeWriter cw, ChallengeResponse challenge, Request request,
            Series<Header> httpHeaders) {
        cw.append(new String(challenge.getSecret()));
    }
}
