/*
 * Each call builds the URL-encoded parameter string, adds it to the URL for GET or writes it as
 * the body for POST, and reads the whole reply into response. AddParam only queues pairs, and
 * Execute can run again with the same list.
 */
package com.dalretro.ui.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One HTTP request. GET sends the params as the query string, POST as a form body. A param whose
 * value is null is left out.
 */
public class RestClient {
	private String url;
	private ArrayList<String[]> params = new ArrayList<String[]>();
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws Exception {
		// Cleared first, so a call that throws leaves getResponse null rather than the previous
		// reply.
		response = null;
		StringBuilder query = new StringBuilder();
		for (String[] param : params) {
			if (param[1] == null)
				continue;
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(param[1], "UTF-8"));
		}
		String target = url;
		if (method == RequestMethod.GET && query.length() > 0)
			target += (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			if (method == RequestMethod.POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			// Codes of 400 and up read the error stream, so an error body becomes the response
			// instead of an exception; a null stream yields an empty string.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			response = body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
