/*
 * Turns an Apache HttpClient response into its body text, or fails with an HttpResponseException
 * when the status code is 300 or above. For example, a 404 throws with code 404 and its reason
 * phrase. A success with no entity returns null.
 */
package com.pelmeren.aimp.rc.api;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class ResponseStringHandler implements ResponseHandler<String> {

	@Override
	public String handleResponse(HttpResponse response) throws IOException {
		return parseResponse(response);
	}

	public String parseResponse(HttpResponse response) throws IOException {
		StatusLine statusLine = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		// Redirects (3xx) count as failures here, not only 4xx and 5xx.
		if (statusLine.getStatusCode() >= 300) {
			// Reads the body to the end so the connection can be released before the throw.
			EntityUtils.consume(entity);
			throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}
		// UTF-8 is only the fallback; a charset declared in the response's Content-Type takes
		// precedence.
		return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
	}
}
