/*
 * Request body holding JSON text, encoded as UTF-8 and labelled application/json.
 */
package com.pelmeren.aimp.rc.net.json;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class JsonEntity extends StringEntity {

	public JsonEntity(JSONObject cmd) {
		this(cmd.toString());
	}

	public JsonEntity(String s) {
		super(s, "UTF-8");
		// Replaces the text/plain type that the StringEntity constructor sets, so the header
		// carries no charset parameter.
		setContentType(new BasicHeader("Content-Type", "application/json"));
	}
}
