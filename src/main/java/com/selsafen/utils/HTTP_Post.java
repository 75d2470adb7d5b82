/*
 * Sends a URL-encoded form by HTTP POST and returns the response body as a string. Each call
 * builds its own Apache client and shuts its connection manager down afterwards, so no connection
 * outlives the call.
 */
package com.selsafen.utils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form and returns the answer's body.
 */
public class HTTP_Post {
	public static String postData(String url, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(url);
		// A null parameter list sends the POST with no body instead of failing.
		if (params != null)
			post.setEntity(new UrlEncodedFormEntity(params));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			return EntityUtils.toString(client.execute(post).getEntity());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
