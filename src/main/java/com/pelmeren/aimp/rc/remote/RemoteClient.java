/*
 * Sends HTTP requests with digest authentication through a pooled, thread-safe HTTP/1.0 client
 * built from a connection profile and a timeout. The last digest challenge received for each
 * profile is kept in a static map shared by all instances, so a request can be signed before it is
 * sent. On a 401 the challenge is replaced from the response and the request is retried once. A
 * second 401 clears the stored challenge and throws.
 */
package com.pelmeren.aimp.rc.remote;

import android.util.Log;

import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RemoteClient {
	/**
	 * Volatile so setProfile can swap it from another thread; the profile is also the key for its
	 * stored challenge, so swapping it changes which challenge is used.
	 */
	protected volatile ConnectionProfile mProfile;
	private HttpClient mClient;
	private HttpParams mParams;
	/**
	 * Used for both the connect and the socket read timeout, in milliseconds, and read only in the
	 * constructor.
	 */
	protected volatile int mConnectionTimeout;

	protected static final String TAG=RemoteClient.class.getSimpleName();

	/**
	 * Parses the server challenge into the scheme, then signs this request with the credentials; a
	 * null scheme is replaced by a fresh one.
	 */
	public static Header generateAuthHeader(Header serverHeader, HttpRequest httpEntity,
								  Credentials credentials, FixedDigestScheme digestScheme) throws MalformedChallengeException, AuthenticationException{
		if(digestScheme ==null)digestScheme = new FixedDigestScheme();
		digestScheme.processChallenge(serverHeader);
		Header authHeader = digestScheme.authenticate(credentials, httpEntity);
		return authHeader;
	}

	public static Header generateAuthHeader(Header serverHeader, HttpRequest httpEntity,
									Credentials credentials) throws MalformedChallengeException, AuthenticationException{
		return generateAuthHeader(serverHeader, httpEntity, credentials, null);
	}

	public Header generateAuthHeaderFor(HttpRequest httpEntity){
		try {
			Header serverHeader = getServerHeader();
			// Returns null when no challenge is stored yet for this profile.
			return serverHeader == null? null :generateAuthHeader(serverHeader, httpEntity, mProfile.getCredentials());
		} catch (MalformedChallengeException | AuthenticationException e) {
			// the stored header was already accepted once, so rethrow unchecked
			throw new RuntimeException("Failed to generate auth header.");
		}
	}


	public RemoteClient(ConnectionProfile profile, int timeout){
		mConnectionTimeout=timeout;
		mProfile = profile;

		mParams = new BasicHttpParams();
		//Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(mParams, mConnectionTimeout);
		//Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(mParams, mConnectionTimeout);
		//Use HTTP/1.0
		HttpProtocolParams.setVersion(mParams, new ProtocolVersion("HTTP", 1, 0));

		// Only the plain http scheme is registered, with default port 80.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(mParams, registry);

		mClient = new DefaultHttpClient(manager, mParams);
	}

	public HttpResponse makeGetRequest(String url) throws IOException, AuthenticationException{
		return makeRequest(new HttpGet(url));
	}

	/**
	 * Signs up front when a challenge is stored, otherwise sends unsigned; a 401 triggers one
	 * re-signed retry with the challenge taken from that response.
	 */
	public HttpResponse makeRequest(HttpRequestBase httpEntity) throws  AuthenticationException, IOException{
		HttpResponse response;

		try {
			// A new scheme per call, so the same object signs both the first attempt and the retry
			// within this call, but nothing carries into later calls.
			FixedDigestScheme digestScheme = new FixedDigestScheme();
			Header authHeader = getServerHeader();
			if (authHeader!=null) setEntityAuthHeader(httpEntity, digestScheme, authHeader);
			//execute
			response = mClient.execute(httpEntity);
			//failed authorization
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
				// Stale is only logged; stale and non-stale challenges take the same retry path.
				if (isStale(digestScheme)) Log.w(TAG, "Stale == true");
				digestScheme.clearCounter();

				// Stored before re-signing, so other clients using the same profile pick up the
				// new challenge too.
				setServerHeader(response.getHeaders(AUTH.WWW_AUTH)[0]);

				setEntityAuthHeader(httpEntity, digestScheme, getServerHeader());
				// Consuming the body releases the connection to the manager before the second
				// execute.
				if (response.getEntity() != null) response.getEntity().consumeContent();
				//make second try to execute
				response = mClient.execute(httpEntity);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
					// Clearing the challenge makes the next request go out unsigned and fetch a
					// fresh challenge.
					setServerHeader(null);
					if (response.getEntity() != null) response.getEntity().consumeContent();
					throw new AuthenticationException(response.getStatusLine().getReasonPhrase());
				}
			}
		} catch (MalformedChallengeException e){
			// Challenge parse errors surface as AuthenticationException, so callers handle a
			// single type.
			throw new AuthenticationException(e.getMessage());
		}
		return response;
	}

	/**
	 * Shuts down the connection manager; this client cannot send requests afterwards.
	 */
	public void close(){
		mClient.getConnectionManager().shutdown();// release connection
	}

	public void setProfile(ConnectionProfile profile){
		mProfile = profile;
	}

	public HttpParams getParams() {
		return mParams;
	}

	/**
	 * Lookup depends on ConnectionProfile's equals and hashCode, because the pool is a HashMap.
	 */
	private Header getServerHeader(){
		return mAuthPool.getProfileHeader(mProfile);
	}

	private void setServerHeader(Header serverHeader) {
		mAuthPool.addProfileHeader(mProfile, serverHeader);
	}

	/**
	 * Compared case-insensitively; a missing parameter gives false.
	 */
	private boolean isStale(FixedDigestScheme digestScheme){
		String staleString = digestScheme.getParameter("stale");
		boolean isStale =  "true".equalsIgnoreCase(staleString);
		return isStale;
	}

	/**
	 * Removing by name first leaves the request with exactly one auth header, so the retry drops
	 * the one added on the first attempt.
	 */
	private void setEntityAuthHeader(HttpRequest httpEntity,
									 FixedDigestScheme digestScheme, Header serverHeader) throws AuthenticationException, MalformedChallengeException {
		Credentials credentials = mProfile.getCredentials();
		Header authHeader = generateAuthHeader(serverHeader, httpEntity, credentials, digestScheme);

		//replace old header with new one with correct counter of requests
		httpEntity.removeHeaders(authHeader.getName());
		httpEntity.addHeader(authHeader);
	}


	/**
	 * Static, so stored challenges outlive each instance and are shared by every RemoteClient in
	 * the process.
	 */
	private final static AuthPool mAuthPool = new AuthPool();

	/*
	 * Auth pool that associates a profile with the server-side auth header received from the server.
	 */
	private static class AuthPool{
		/**
		 * A null value, stored by setServerHeader(null), reads back the same as a missing entry.
		 * The accessors are synchronized because instances on different threads share this map.
		 */
		private Map<ConnectionProfile, Header> mMap=new HashMap<ConnectionProfile,Header>();

		public synchronized Header getProfileHeader(ConnectionProfile profile){
			return mMap.get(profile);
		}

		public synchronized void addProfileHeader(ConnectionProfile profile, Header header){
			mMap.put(profile, header);
		}
	}
}
