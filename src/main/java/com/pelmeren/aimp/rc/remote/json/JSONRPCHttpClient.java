/*
 * Sends JSON-RPC request objects as POST bodies to one URL through a RemoteClient, which does the
 * digest authentication, and parses the UTF-8 response body as a JSON object. Either one POST
 * object is kept and reused for every call, or a new one is built for each call. setUrl and
 * setKeepPost keep the URL and the shared post in step.
 */
package com.pelmeren.aimp.rc.remote.json;

import com.pelmeren.aimp.rc.remote.RemoteClient;
import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCHttpClient extends JSONRPCClient{
	private RemoteClient mRemoteClient;
	protected volatile String mUrl;
	protected volatile HttpPost mHttpPost;
	/**
	 * Defaults to false, so the constructor's setUrl leaves mHttpPost null until sharing is turned
	 * on.
	 */
	private boolean mSharesPost;
	protected static final String TAG=JSONRPCHttpClient.class.getSimpleName();

	public JSONRPCHttpClient(String url, ConnectionProfile profile, int timeout){
		mRemoteClient = new RemoteClient(profile, timeout);
		setUrl(url);
	}


	public HttpPost getHttpPost() {
		return mHttpPost;
	}

	public void close(){
		mRemoteClient.close();
	}

	public void setUrl(String url){
		mUrl = url;
		// The shared post is rebuilt for the new URL only while sharing is on. Otherwise each
		// request builds its own post from mUrl, and any old shared post is dropped.
		if (mSharesPost) mHttpPost = getPost(url); else mHttpPost = null;
	}

	public void setKeepPost(boolean keepPost){
		mSharesPost = keepPost;
		// Builds the shared post only when it is missing; turning sharing off leaves the old post
		// in place, but doJSONRequest then ignores it.
		if (keepPost && mHttpPost==null) mHttpPost= getPost(mUrl);
	}

	private HttpPost getPost(String url){
		HttpPost post;
		try {
			post = new HttpPost(new URI(url));
			// The post carries the remote client's params, so its timeouts and HTTP/1.0 setting
			// apply.
			post.setParams(mRemoteClient.getParams());
		} catch (URISyntaxException e) {
			// A malformed URL fails unchecked when the post is built: in setUrl or setKeepPost
			// while sharing, otherwise on each request.
			throw new RuntimeException(e);
		}
		return post;
	}

	@Override
	protected JSONObject doJSONRequest(JSONObject request) throws AuthenticationException, JSONRPCException, IOException{
		try {
			HttpPost httpPost;
			if (mSharesPost){
				httpPost=mHttpPost;
			} else {
				httpPost = getPost(mUrl);
			}

			JSONEntity entity = new JSONEntity(request);
			httpPost.setEntity(entity);

			HttpResponse response = mRemoteClient.makeRequest(httpPost);

			// The whole body is read as text. JSON and encoding errors become JSONRPCException,
			// while IO and auth errors pass through unchanged.
			String stringAnswer = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

			JSONObject answer = new JSONObject(stringAnswer);
			return answer;
		} catch (JSONException | UnsupportedEncodingException e){
			throw new JSONRPCException(e);
		}
	}

	public RemoteClient getRemoteClient() {
		return mRemoteClient;
	}
}
