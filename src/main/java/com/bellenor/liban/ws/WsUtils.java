/*
 * JSON helpers for web services. One builds a POST request carrying a JSON body, for use in
 * WsParam.createRequest; the other parses a response body into a JSONObject, for use in
 * WsParam.createResult.
 */
package com.bellenor.liban.ws;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WsUtils {
	/**
	 * Sent as the body's Content-Type; the charset tells the server how the JSON text is encoded.
	 */
	private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");

	/**
	 * A POST of the JSON object to the url, asking for a JSON response.
	 */
	public static Request.Builder createRequestAcceptingJsonResponse(String url, JSONObject json) {
		return new Request.Builder()
				.url(url)
				.header("Accept", "application/json")
				.post(RequestBody.create(json.toString(), MEDIA_TYPE_JSON));
	}

	/**
	 * Reads the whole body as a JSON object.
	 */
	public static JSONObject readResponseJson(Response response) throws IOException, JSONException {
		// string() loads the entire body into memory and consumes it, so it works once per
		// response. A body that is not a JSON object throws JSONException.
		return new JSONObject(response.body().string());
	}
}
