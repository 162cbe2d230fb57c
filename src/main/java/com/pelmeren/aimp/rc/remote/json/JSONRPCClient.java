package com.pelmeren.aimp.rc.remote.json;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON-RPC 2.0 requests with named params; a subclass carries them to the server. A reply
 * with a non-null "error" is thrown as a JSONRPCException holding the error's text.
 */
public abstract class JSONRPCClient {

	protected abstract JSONObject doJSONRequest(JSONObject request) throws AuthenticationException, JSONRPCException, IOException;

	private JSONObject doRequest(String method, JSONObject params) throws JSONException, JSONRPCException, IOException, AuthenticationException {
		JSONObject request = new JSONObject();
		request.put("id", UUID.randomUUID().hashCode());
		request.put("method", method);
		request.put("params", params);
		request.put("jsonrpc", "2.0");

		JSONObject response = doJSONRequest(request);
		Object error = response.opt("error");
		if (error != null && !JSONObject.NULL.equals(error)) {
			throw new JSONRPCException(error.toString());
		}
		return response;
	}

	public Object call(String method, JSONObject params) throws JSONException, JSONRPCException, IOException, AuthenticationException {
		return doRequest(method, params).opt("result");
	}

	public JSONObject callJSONObject(String method, JSONObject params) throws JSONException, JSONRPCException, IOException, AuthenticationException {
		return doRequest(method, params).getJSONObject("result");
	}

	public JSONArray callJSONArray(String method, JSONObject params) throws JSONException, JSONRPCException, IOException, AuthenticationException {
		return doRequest(method, params).getJSONArray("result");
	}
}
