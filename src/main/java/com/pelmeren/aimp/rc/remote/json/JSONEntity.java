/*
 * Wraps a JSON object as an HTTP body: its string form encoded as UTF-8, with Content-Type set to
 * application/json.
 */
package com.pelmeren.aimp.rc.remote.json;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

class JSONEntity extends StringEntity {

	public JSONEntity(JSONObject jsonObject) throws UnsupportedEncodingException {
		super(jsonObject.toString(), HTTP.UTF_8);

		setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
	}
}
