/*
 * Runs Apache HttpClient request objects through OkHttp and hands the result back as an Apache
 * HttpResponse. internalExecute copies the URL, headers, method and body into an OkHttp request.
 * It registers the Apache request and the OkHttp call in two shared lists while the call runs, and
 * removes them in a finally block, so abortRunningRequsts can cancel whatever is in flight from
 * another thread. The response code and body stream are wrapped in a minimal HttpResponse, and
 * execute reads that body as a UTF-8 string. getNewHttpClient separately builds an Apache
 * DefaultHttpClient with HTTP on port 80 and HTTPS on port 443.
 */
package com.pelsavio.service;

import android.os.Bundle;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpOmegaJobExcuter4Android5 {
	public static final String TAG = ServiceConfig
			.makeLogTag(HttpOmegaJobExcuter4Android5.class);

	/**
	 * Set by the static initializer through init, and replaced again by every internalExecute
	 * call, so getHttpClient returns whichever client the latest call created.
	 */
	public static OkHttpClient sClient = null;

	static {
		init();
	}

	public static void init() {
		sClient = new OkHttpClient();
	}

	/**
	 * Holds requests currently in flight; its monitor also guards runningCalls, so the two lists
	 * always change together under one lock.
	 */
	private static List<HttpUriRequest> runningRequests = new LinkedList<HttpUriRequest>();

	/**
	 * Holds the OkHttp calls that pair with runningRequests; it is only read or changed while the
	 * runningRequests lock is held.
	 */
	private static List<Call> runningCalls = new LinkedList<Call>();

	public static void addRequest(HttpUriRequest request){
		synchronized (runningRequests) {
			runningRequests.add(request);
		}
	}

	public static void removeRequest(HttpUriRequest request){
		synchronized (runningRequests) {
			runningRequests.remove(request);
		}
	}

	/**
	 * Aborts every registered request and cancels every registered call under the list lock,
	 * ignoring failures of single aborts, then empties the lists.
	 */
	static public void abortRunningRequsts() {
		synchronized (runningRequests) {
			for (HttpUriRequest request : runningRequests) {
				try {
					request.abort();
				} catch (Exception e) {
				}
			}
			// Clearing inside the same lock means a later finally block in internalExecute finds
			// nothing left to remove and does nothing.
			runningRequests.clear();
			for (Call call : runningCalls) {
				try {
					call.cancel();
				} catch (Exception e) {
				}
			}
			runningCalls.clear();
		}
	}

	public static OkHttpClient getHttpClient() {
		return sClient;
	}

	static public HttpResponse internalExecute(HttpUriRequest request, String jobID) throws IOException, ServiceErrorException {
		okhttp3.Response responseObj = null;
		Call call = null;
		try {
			// Every call builds its own OkHttpClient and stores it in sClient before the request
			// is assembled.
			sClient = new OkHttpClient();
			// okhttp 3.x Builder design pattern
			Request.Builder builder = new Request.Builder().url(request.getURI().toURL());
			// iterate header loop
			for (Header h : request.getAllHeaders()){
				builder.addHeader(h.getName(),h.getValue());
			}

			// Methods compare case-insensitively. Each body-carrying branch casts to a concrete
			// Apache class to read the entity, so POST must be an HttpPost, PUT an HttpPut, PATCH
			// an HttpPatch and DELETE an HttpDeleteWithBody. Every body is sent with the JSON
			// UTF-8 media type, whatever header the original request carried. Any other method
			// leaves the builder's default, which is GET.
			if (request.getMethod().equalsIgnoreCase("POST")){
				Log.d(TAG, "POST method");
				// getStringFromInputStream joins lines without separators, so line breaks in the
				// original body are not sent.
				String postBody = getStringFromInputStream(((HttpPost)request).getEntity().getContent());
				builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody));
			}
			else if (request.getMethod().equalsIgnoreCase("PUT")){
				Log.d(TAG, "PUT method");
				String putBody = getStringFromInputStream(((HttpPut)request).getEntity().getContent());
				builder.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), putBody));
			}
			else if (request.getMethod().equalsIgnoreCase("PATCH")){
				Log.d(TAG, "PATCH method");
				String patchBody = getStringFromInputStream(((HttpPatch)request).getEntity().getContent());
				builder.patch(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), patchBody));
			}
			else if (request.getMethod().equalsIgnoreCase("GET")) {
				Log.d(TAG, "GET method");
				builder.get();
			}
			else if (request.getMethod().equalsIgnoreCase("DELETE")) {
				Log.d(TAG, "DELETE method");
				String deleteBody = getStringFromInputStream(((HttpDeleteWithBody)request).getEntity().getContent());
				builder.delete(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), deleteBody));
			}


            // build the okhttp3 request
            okhttp3.Request request1 = builder.build();
            Log.d(TAG, "request = " + request);
            Log.d(TAG, "request1 = " + request1);


            // The call is created before registration, so abortRunningRequsts can always cancel it
            // once both lists hold it.
            call = sClient.newCall(request1);
			synchronized (runningRequests) {
				// The lock is reentrant, so addRequest taking the same monitor again does not
				// block. Holding it across both adds makes the request and its call appear to
				// abortRunningRequsts as one pair.
				addRequest(request);
				runningCalls.add(call);
			}
            // This blocks until the response headers arrive. A cancel from abortRunningRequsts
            // makes it throw an IOException, which is not caught here and reaches the caller after
            // the finally cleanup.
            Response response = call.execute();
			responseObj = response;
		} catch (SSLHandshakeException e){
			Bundle b = new Bundle();
			b.putString("type", "SSLBumpType");

			EventHelper.getInstanse().sendEvent("EV_ERROR_Type", b);
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + request.getURI().toString());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + e.getMessage());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + e.toString());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + e.hashCode());
			// an aborted connection falls through to the null response check below
			if(!e.getMessage().contains("Software caused connection abort"))
			{
				throw new ServiceErrorException(1012);
			}
		}catch (SSLPeerUnverifiedException e) {
			Bundle b = new Bundle();
			b.putString("type", "SSLBumpType");

			EventHelper.getInstanse().sendEvent("EV_ERROR_Type", b);
			throw new ServiceErrorException(1012);
		} finally {
			synchronized (runningRequests) {
				removeRequest(request);
				runningCalls.remove(call);
			}
		}

		if (responseObj == null) {
			Log.e(TAG, "http response is null in " + jobID);
			throw new ServiceErrorException(1009);
		}
		int r = responseObj.code();
		Log.d(TAG,
				"http job response status code: " + r + " # "
						+ request.getURI() + " # jobID " + jobID);


        // Only the status line and the entity are stored. Headers, locale, params and protocol
        // version are not carried over, so callers see no response headers and null protocol data.
        HttpResponse httpResponse = new HttpResponse(){

			HttpEntity httpEntity = null;
			StatusLine statusLine = null;
			@Override
			public StatusLine getStatusLine() {
				return statusLine;
			}

			@Override
			public void setStatusLine(StatusLine statusline) {
				statusLine = statusline;
			}

			@Override
			public void setStatusLine(ProtocolVersion ver, int code) {

			}

			@Override
			public void setStatusLine(ProtocolVersion ver, int code, String reason) {

			}

			@Override
			public void setStatusCode(int code) throws IllegalStateException {

			}

			@Override
			public void setReasonPhrase(String reason) throws IllegalStateException {

			}

			@Override
			public HttpEntity getEntity() {
				return httpEntity;
			}

			@Override
			public void setEntity(HttpEntity entity) {
				httpEntity = entity;
			}

			@Override
			public Locale getLocale() {
				return null;
			}

			@Override
			public void setLocale(Locale loc) {

			}

			@Override
			public ProtocolVersion getProtocolVersion() {
				return null;
			}

			@Override
			public boolean containsHeader(String name) {
				return false;
			}

			@Override
			public Header[] getHeaders(String name) {
				return new Header[0];
			}

			@Override
			public Header getFirstHeader(String name) {
				return null;
			}

			@Override
			public Header getLastHeader(String name) {
				return null;
			}

			@Override
			public Header[] getAllHeaders() {
				return new Header[0];
			}

			@Override
			public void addHeader(Header header) {

			}

			@Override
			public void addHeader(String name, String value) {

			}

			@Override
			public void setHeader(Header header) {

			}

			@Override
			public void setHeader(String name, String value) {

			}

			@Override
			public void setHeaders(Header[] headers) {

			}

			@Override
			public void removeHeader(Header header) {

			}

			@Override
			public void removeHeaders(String name) {

			}

			@Override
			public HeaderIterator headerIterator() {
				return null;
			}

			@Override
			public HeaderIterator headerIterator(String name) {
				return null;
			}

			@Override
			public HttpParams getParams() {
				return null;
			}

			@Override
			public void setParams(HttpParams params) {

			}


		};
        // The body stream is handed over unread, so the caller owns it and must read or close it.
        // OkHttp reports -1 for an unknown content length, and InputStreamEntity treats -1 as
        // unknown.
        InputStream inputStream = responseObj.body().byteStream();
        InputStreamEntity new_httpEntity = new InputStreamEntity(inputStream, responseObj.body().contentLength());
        // Only the numeric code is filled in, for example 404; the reason phrase and protocol
        // version stay null.
        CustomStatusLine httpStatus = new CustomStatusLine();
        httpStatus.statusCode = responseObj.code();
        httpResponse.setEntity(new_httpEntity);
        httpResponse.setStatusLine(httpStatus);
        return httpResponse;
	}

	/**
	 * Builds an Apache client whose HTTPS scheme uses MySSLSocketFactory over an empty keystore of
	 * the default type, together with the browser-compatible hostname verifier. If any step of
	 * that setup throws, it falls back to a plain DefaultHttpClient.
	 */
	public static DefaultHttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());// "BKS" for BouncyCastle and
										// KeyStore.getDefaultType() for SUN
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * The status code is not checked here, so a body is returned for any code. The call fails with
	 * 1009 only when there is no entity.
	 */
	static public String execute(HttpUriRequest request, String jobID)
			throws IOException, ServiceErrorException {
		String result = null;
		HttpResponse response = internalExecute(request, jobID);
		HttpEntity resEntity = response.getEntity();
		if (resEntity == null) {
			Log.e(TAG, "http resonse entity is null in " + jobID);
			throw new ServiceErrorException(1009);
		}
		InputStream is = resEntity.getContent();
		result = convertStreamToString(is, jobID);
		return result;
	}

	private static String convertStreamToString(InputStream is, String jobID)
			throws IOException {

		// To convert the InputStream to String we use the
		// Reader.read(char[] buffer) method. We iterate until the
		// Reader return -1 which means there's no more data to
		// read. We use a StringBuilder to produce the string.
		StringBuilder sb = new StringBuilder(1024);
		Reader reader = null;
		char[] tmp = new char[512];
		int n;
		try {
			// Decoding is fixed to UTF-8 here, while getStringFromInputStream uses the platform
			// default charset.
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),
					512);
			while ((n = reader.read(tmp)) != -1) {
				sb.append(tmp, 0, n);
			}

		} catch (IOException ex) {
			Log.e(TAG, "stream2String exception in " + jobID + " exception " + ex.toString());
			// The finally block still closes the reader before the rethrown exception leaves the
			// method.
			throw ex;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	// convert InputStream to String
	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			// readLine strips line terminators and nothing is added back, so the text "a\nb"
			// becomes "ab". On a read error the trace is printed and the partial text read so far
			// is returned.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

	/**
	 * A status line that carries only a code. It reads 0 until internalExecute sets the code.
	 */
	private static class CustomStatusLine implements StatusLine {
		public int statusCode = 0;
		@Override
		public ProtocolVersion getProtocolVersion() {
			return null;
		}

		@Override
		public int getStatusCode() {
			return statusCode;
		}

		@Override
		public String getReasonPhrase() {
			return null;
		}
	}
	/**
	 * Keep-alive time is the smaller of 10 seconds and any Keep-Alive timeout parameter. For
	 * "timeout=5" it returns 5000 ms; for "timeout=30" it stays at 10000 ms. Non-numeric values
	 * are skipped.
	 */
	private static class WseKeepAliveStrategy implements
			ConnectionKeepAliveStrategy {

		public long getKeepAliveDuration(final HttpResponse response,
				final HttpContext context) {

			// Honor 'keep-alive' header
			HeaderElementIterator it = new BasicHeaderElementIterator(
					response.headerIterator("Keep-Alive"));
			long min = 10 * 1000;
			while (it.hasNext()) {
				HeaderElement he = it.nextElement();
				String param = he.getName();
				String value = he.getValue();
				if (value != null && param.equalsIgnoreCase("timeout")) {
					try {
						long cur = Math.min(min, Long.parseLong(value) * 1000);
						min = cur;
					} catch (NumberFormatException e) {
					}
				}
			}
			return min;
		}
	}

	private final static char[] STORE_PASS = "STORE_PASSWORD".toCharArray();
	final static String BOUNCY_CASTLE = "BKS";
}
