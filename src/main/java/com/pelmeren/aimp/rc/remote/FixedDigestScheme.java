package com.pelmeren.aimp.rc.remote;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Digest scheme whose nonce count can be started over (clearCounter) before a new challenge.
 */
public class FixedDigestScheme {
	private DigestScheme mScheme = new DigestScheme();

	public void processChallenge(Header header) throws MalformedChallengeException {
		mScheme.processChallenge(header);
	}

	public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
		return mScheme.authenticate(credentials, request, new BasicHttpContext());
	}

	public String getParameter(String name) {
		return mScheme.getParameter(name);
	}

	public void clearCounter() {
		mScheme = new DigestScheme();
	}
}
