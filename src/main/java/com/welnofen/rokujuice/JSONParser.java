/*
 * Does one blocking GET with a new client per call, decodes the body as UTF-8 and parses it. The
 * client's connections are shut down on every path, and only after the body has been read.
 */
package com.welnofen.rokujuice;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a URL and reads its body as one JSON object.
 */
public class JSONParser {

	/**
	 * Returns null when the request fails or the body is not a JSON object.
	 */
	public JSONObject getJSONFromUrl(String sURL) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			String sBody = EntityUtils.toString(httpclient.execute(new HttpGet(sURL)).getEntity(), "UTF-8");
			return new JSONObject(sBody);
		} catch (Exception e) {
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
