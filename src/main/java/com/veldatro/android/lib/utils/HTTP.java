package com.veldatro.android.lib.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Utility class to do HTTP requests<br>
 * Currently the only options are to get a byte[], String and InputStream
 * 
 */

public class HTTP {
	private static final String LOG_SOURCE = "HTTP";

	/**
	 * In milliseconds: 10 s to connect, 15 s between reads.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 15 * 1000;
	private static final String CHARSET = "UTF-8";
	private static final int MAX_TOTAL_CONNECTIONS = 10;

	/**
	 * value is a String or an InputStream. A null file leaves value and filename null. An opened
	 * stream belongs to whoever consumes the parameter.
	 */
	public static class Parameter {
		public String name;
		public Object value;
		public String filename;

		public Parameter(String key, String value) {
			this.name = key;
			this.value = value;
		}
		
		public Parameter(String key, int i) {
			this.name = key;
			this.value = String.valueOf(i);
		}
		
		public Parameter(String key, long i) {
			this.name = key;
			this.value = String.valueOf(i);
		}

		public Parameter(String key, File fileObj) throws FileNotFoundException {
			this.name = key;
			if (fileObj != null) {
				filename = fileObj.getPath();
				value = new FileInputStream(fileObj);
			}
		}

		/**
		 * The image is scaled to maxSize and re-encoded in memory as JPEG at quality 80. filename
		 * still holds the original path.
		 */
		public Parameter(String key, File fileObj, int maxSize) throws Exception {
			this.name = key;
			if (fileObj != null) {
				Bitmap bmp = BitmapAjaxCallback.getResizedImage(fileObj.getAbsolutePath(), null, maxSize, true, 0);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				stream.close();

				InputStream input = new ByteArrayInputStream(stream.toByteArray());

				filename = fileObj.getPath();
				value = input;
			}
		}

		public Parameter(String key, String filename, InputStream stream) {
			this.name = key;
			this.filename = filename;
			this.value = stream;
		}
		
		public Parameter(String key, double d) {
			this.name = key;
			this.value = String.valueOf(d);
		}
		
		public String toString(){
			return String.format("%s=%s",name,String.valueOf(value));
		}
	}

	/**
	 * One client is shared by the whole process. The thread-safe manager lets several threads use
	 * it, with at most 10 open connections in total.
	 */
	private static final DefaultHttpClient client;
	static {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, CHARSET);
		HttpProtocolParams.setUseExpectContinue(params, false);

		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);

		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

		client = new DefaultHttpClient(conMgr, params);
	}

	private static class DownloadThread extends Thread {
		private URL url;
		public Exception exception;
		public byte[] result;

		public DownloadThread(URL url) {
			this.url = url;
		}

		public void run() {
			try {
				result = download(url);
			} catch (Exception e) {
				exception = e;
				result = null;
			}
		}

		/**
		 * cookie and useAuth belong to the calling thread's request, its retry included, and are
		 * cleared when that call ends; a worker thread takes them over from its caller. Status 200 returns the body; 401, 404 and 500 map to their own
		 * exceptions; any other code goes into UnknownResponseException.
		 */
		public static byte[] download(URL url) throws Exception {
			long timer = Log.startTimerSafe();
			byte[] result;
			HttpGet request = new HttpGet(url.toString());
			request.setHeader("Accept-Encoding", "gzip, deflate");
			request.setHeader("User-Agent", "Android");
			if (cookie.get() != null) {
				request.setHeader("Cookie", cookie.get());
			}
			if ( Boolean.TRUE.equals(useAuth.get()) ){
				request.setHeader("Authorization", "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP));
			}
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// This check comes before the status check, so an error status without a body is
			// reported as "Empty response".
			if (entity == null) {
				throw new IOException("Empty response");
			}
			int resp = response.getStatusLine().getStatusCode();
			if (resp != HttpURLConnection.HTTP_OK)
				entity.consumeContent();
			switch (resp) {
				case HttpURLConnection.HTTP_OK:
					String contentEncoding = null;
					Header encoding = response.getFirstHeader("Content-Encoding");
					if (encoding != null) {
						contentEncoding = encoding.getValue();
					}

					InputStream instream = response.getEntity().getContent();
					if ((contentEncoding != null) && (contentEncoding.equalsIgnoreCase("gzip")))
						instream = new GZIPInputStream(instream);
					else if ((contentEncoding != null) && (contentEncoding.equalsIgnoreCase("deflate")))
						instream = new InflaterInputStream(instream, new Inflater());

					result = AQUtility.toBytes(instream);
					// Size is rounded to whole kilobytes, e.g. 1536 bytes logs as 2kb.
					Log.stopTimerSafe(timer,LOG_SOURCE,"download","%s ... %dkb",url.toString(),Math.round(result.length/1024d));
					return result;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					throw new UnauthorizedException();
				case HttpURLConnection.HTTP_NOT_FOUND:
					throw new Resources.NotFoundException();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					throw new InternalServerException();
				default:
					throw new UnknownResponseException(resp);
			}

		}
	}

	private static DownloadThread thread = null;
	private static final InheritableThreadLocal<Boolean> useAuth = new InheritableThreadLocal<Boolean>();

	/**
	 * On the main thread the request runs on a worker thread, but the caller still blocks until it
	 * finishes. Other threads download directly.
	 */
	private static byte[] download(URL url) throws Exception {
		byte[] result;
		if (isMainThread()) {

			if (thread != null)
				thread.join();

			thread = new DownloadThread(url);
			try {
				thread.start();
				thread.join();
				result = thread.result;
				if (thread.exception != null) {
					// The worker's exception is rethrown on the calling thread.
					throw thread.exception;
				}
			} finally {
				thread = null;
			}
		} else {
			result = DownloadThread.download(url);
		}

		return result;
	}

	/**
	 * Returns the response as byte-array<br>
	 * If a Exception occur, the download is retried a single (!) time
	 * 
	 * @param url
	 * @return the reponse as byte-array
	 * @throws Exception
	 */
	public static byte[] getByteArray(URL url) throws Exception {
		byte[] result;
		// Every failure except 404 is retried exactly once. A 404 is logged and rethrown at once.
		try {
			result = download(url);
		} catch ( android.content.res.Resources.NotFoundException e ){
			Log.warn(LOG_SOURCE, "download", "%s ... not found!", url.toString());
			throw e;
		} catch (Exception e) {
			Log.warn(LOG_SOURCE, "download", "%s ... %s! retrying ...", url.toString(), e.toString());
			try {
				result = download(url);
			} catch (Exception e2) {
				Log.error(LOG_SOURCE, "download", "%s ... %s!", url.toString(), e2.toString());
				throw e2;
			}
		}
		return result;
	}

	/**
	 * Returns an InputStream which reads from a previous downloaded byte[]. If a Exception occur, the download is retried a single (!) time
	 * 
	 * @param url
	 * @return an InputStream which reads from a previoous downloaded byte[]
	 * @throws Exception
	 */
	public static InputStream getBufferedStream(URL url) throws Exception {
		return new ByteArrayInputStream(getByteArray(url));
	}

	/**
	 * Returns the response as String. If a Exception occur, the download is retried a single (!) time
	 * 
	 * @param url
	 * @return the response as String
	 * @throws Exception
	 */
	public static String getString(URL url) throws Exception {
		// Bytes are decoded with the platform default charset, not CHARSET.
		return new String(getByteArray(url));
	}

	/**
	 * Checks if a resource starts with a certain string
	 * 
	 * @param url
	 * @param string
	 * @return
	 */
	public static boolean checkString(URL url, String string) {
		// Any failure yields false instead of throwing.
		String text;
		try {
			text = getString(url);
			if (text != null)
				return text.startsWith(string);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Does a request to a url and returns the cookies used
	 * 
	 * @param url
	 * @return the list of cookies
	 * @throws Exception
	 */
	public static List<Cookie> getCookies(String url) throws Exception {
		// Force to cookies are set to client
		getByteArray(new URL(url));
		// This is the shared client's store, so it also holds cookies from earlier requests.
		return client.getCookieStore().getCookies();
	}

	private static final InheritableThreadLocal<String> cookie = new InheritableThreadLocal<String>();

	public static byte[] getByteArrayWithCookie(URL url, String cookie) throws Exception {
		HTTP.cookie.set(cookie);
		try {
			return getByteArray(url);
		} finally {
			HTTP.cookie.remove();
		}
	}
	
	public static byte[] getByteArrayWithAuth(URL url) throws Exception {
		HTTP.useAuth.set(true);
		try {
			return getByteArray(url);
		} finally {
			HTTP.useAuth.remove();
		}
	}

	private static boolean isMainThread() {
		return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
	}
}
