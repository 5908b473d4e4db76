/*
 * Sends one blocking request over HttpURLConnection and returns the whole response body as bytes.
 * getByteArray(URL) is the GET shortcut to the four-argument form. That form opens the connection,
 * sets both timeouts and the method, and writes a POST body when needed. It then checks the status
 * before reading anything. The connection is disconnected on every way out, whether the call
 * returns or throws.
 */
package com.veldatro.android.lexisnexis.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Requests to the app's server. Every failure, a connection problem as well as a status outside
 * 2xx, becomes a DownloadException, which App.handleException shows as a connection error.
 */
public class HTTP {
	public static final int GET = 0;
	public static final int POST = 1;
	public static final int DELETE = 2;
	public static final int PUT = 3;

	/**
	 * Both timeouts are in milliseconds; the read timeout bounds each single wait for data, not
	 * the whole download.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 15 * 1000;
	private static final String CHARSET = "UTF-8";

	public static byte[] getByteArray(URL url) throws DownloadException {
		return getByteArray(url, GET, null);
	}

	/**
	 * method POST sends the pairs form-encoded in UTF-8, DELETE and PUT go to the same URL, any
	 * other value GET. DELETE, PUT and GET send no body, so they ignore the pairs.
	 */
	public static byte[] getByteArray(URL url, int method, List<NameValuePair> pairs) throws DownloadException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			switch (method) {
				case POST:
					connection.setRequestMethod("POST");
					// The body is encoded before anything is sent, so its exact length is known
					// for fixed-length streaming and no chunked transfer is used.
					byte[] body = URLEncodedUtils.format(pairs, CHARSET).getBytes(CHARSET);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
					connection.setFixedLengthStreamingMode(body.length);
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();
					break;
				case DELETE:
					connection.setRequestMethod("DELETE");
					break;
				case PUT:
					connection.setRequestMethod("PUT");
					break;
				default:
					connection.setRequestMethod("GET");
			}
			// getResponseCode sends the request if it has not gone out yet and blocks for the
			// answer, so the status is known before the body is read.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299)
				throw new DownloadException(url + " ... HTTP " + status);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				result.write(buffer, 0, n);
			in.close();
			return result.toByteArray();
		} catch (IOException e) {
			// An IOException from connecting, writing or reading keeps its stack trace in the
			// DownloadException.
			throw new DownloadException(e.toString(), e.getStackTrace());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
