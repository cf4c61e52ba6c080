/*
 * Sends job HTTP requests through a shared Apache HttpClient whose HTTPS scheme checks server
 * certificates against a keystore read from a raw app resource, with strict host name checking,
 * and returns the reply body as a string. internalExecute rebuilds that shared client on each
 * call, registers the request in a synchronized list, executes it and unregisters it in a finally
 * block. While a request is registered, abortRunningRequsts can cancel it. SSL handshake and peer
 * failures are reported as an error event and turned into ServiceErrorException, and execute adds
 * the step of reading the entity body.
 */
package com.pelsavio.service;

import android.os.Bundle;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpOmegaJobExcuter {
	
	public final static String TAG = ServiceConfig.makeLogTag(HttpOmegaJobExcuter.class);
	
	/**
	 * Shared client that init and every internalExecute call overwrite; getHttpClient returns
	 * whichever was assigned last, or null if no build has succeeded.
	 */
	public static DefaultHttpClient sClient = null;

	static {
		init();
	}

	static final String BOUNCY_CASTLE = "BKS";
	/**
	 * Password passed to KeyStore.load when the trust store is opened.
	 */
	private final static char[] STORE_PASS = { 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' };
	
	/**
	 * Requests currently executing; every access synchronizes on the list itself, so add, remove
	 * and abort-all never interleave.
	 */
	private static List<HttpUriRequest> runningRequests = new LinkedList<HttpUriRequest>();	

	/**
	 * Builds the shared client: HTTP/1.1 params, plain http on port 80, https on 443 backed by the
	 * bundled trust store, a thread-safe pooled connection manager and the custom keep-alive
	 * strategy.
	 */
	public static void init() {
		try {
			BasicHttpParams params = new BasicHttpParams();

			// Default connection and socket timeout of 45 seconds.
			HttpConnectionParams.setConnectionTimeout(params, 45 * 1000);
			// 45 * 1000 = 45000 ms, used as both the connect timeout and the socket read timeout.
			HttpConnectionParams.setSoTimeout(params, 45 * 1000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpConnectionParams.setTcpNoDelay(params, true);
			
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
			// Without Expect: 100-continue, request bodies are sent at once instead of waiting for
			// an interim reply from the server.
			HttpProtocolParams.setUseExpectContinue(params, false);

			// Register standard protocols.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			
			final X509HostnameVerifier HOSTNAME_VERIFIER = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
			SSLSocketFactory.getSocketFactory().setHostnameVerifier(HOSTNAME_VERIFIER);
			
			InputStream truststore = Global.get(AppKeys.KeyAppContext).getResources().openRawResource(R.raw.omegapublic);
			KeyStore mTrustStore;
			try {
				mTrustStore = KeyStore.getInstance(BOUNCY_CASTLE);
				mTrustStore.load(truststore, STORE_PASS);
			} finally {
				// Closing in finally releases the resource stream even when the keystore type is
				// unavailable or the load throws.
				truststore.close();
			}
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(mTrustStore);
			sslSocketFactory.setHostnameVerifier(HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			
			
			// Allows at most 10 pooled connections to any one host route.
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

			// The anonymous subclass only swaps in WseKeepAliveStrategy; everything else comes
			// from DefaultHttpClient.
			sClient = new DefaultHttpClient(manager, params) {
				@Override protected ConnectionKeepAliveStrategy createConnectionKeepAliveStrategy() {
					return new WseKeepAliveStrategy();
				}
			};
		} catch (KeyManagementException e) {
			// On any of these failures the trace is printed and sClient keeps whatever it held
			// before, so callers may still get an older client.
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decides how long an idle pooled connection may be reused: 10 seconds, or less if the
	 * server's Keep-Alive header asks for less.
	 */
	private static class WseKeepAliveStrategy implements ConnectionKeepAliveStrategy {
		public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
			long keepAlive = 10 * 1000; // default to 10s

			HeaderElementIterator headerIterator = new BasicHeaderElementIterator(
					response.headerIterator("Keep-Alive"));
			while (headerIterator.hasNext()) {
				// Iterate over the elements of the Keep-Alive headers
				HeaderElement element = headerIterator.nextElement();
				String param = element.getName();
				String value = element.getValue();
				// Only a "timeout" element that has a value counts; names are compared ignoring
				// case, and a bare "timeout" is skipped.
				if (value != null && param.equalsIgnoreCase("timeout")) {
					try {
						// Use the smaller timeout
						keepAlive = Math.min(keepAlive, Long.parseLong(value) * 1000);
					} catch (NumberFormatException e) {
					}
				}
			}

			// Example: "Keep-Alive: timeout=5" gives min(10000, 5000) = 5000 ms; timeout=30 leaves
			// 10000; a non-numeric value such as timeout=abc is ignored and 10000 is kept.
			return keepAlive;
		}
	}
	
	public static void addRequest(HttpUriRequest request) {
		synchronized (runningRequests) {
			runningRequests.add(request);
		}
	}
	public static void removeRequest(HttpUriRequest request) {
		synchronized (runningRequests) {
			runningRequests.remove(request);
		}
	}
	
	/**
	 * Aborts every registered request, swallowing any error from abort so that one failure does
	 * not stop the rest, then empties the list.
	 */
	public static void abortRunningRequsts() {
		synchronized (runningRequests) {
			for(HttpUriRequest request: runningRequests) {
				try {
					request.abort();
				}
				catch(Exception e) {
					
				}
			}
			
			runningRequests.clear();
		}
	}
	
	public static DefaultHttpClient getHttpClient() {
		return sClient;
	}
	
	/**
	 * Executes the request and returns the raw response, throwing ServiceErrorException(1012) for
	 * certificate problems and ServiceErrorException(1009) when no response was obtained.
	 */
	public static HttpResponse internalExecute(HttpUriRequest request, String jobID) throws IOException ,ServiceErrorException {
		HttpResponse response = null;
		try {
			// Build a fresh client for every request.
			try {
				BasicHttpParams params = new BasicHttpParams();

				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
				HttpProtocolParams.setUseExpectContinue(params, false);

				HttpConnectionParams.setConnectionTimeout(params, 45 * 1000);
				HttpConnectionParams.setSoTimeout(params, 45 * 1000);
				HttpConnectionParams.setSocketBufferSize(params, 8192);
				HttpConnectionParams.setTcpNoDelay(params, true);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http",
						PlainSocketFactory.getSocketFactory(), 80));

				final X509HostnameVerifier HOSTNAME_VERIFIER = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

				InputStream truststore = Global.get(AppKeys.KeyAppContext).getResources().openRawResource(R.raw.omegapublic);
				KeyStore mTrustStore;
				try {
					mTrustStore = KeyStore.getInstance(BOUNCY_CASTLE);
					mTrustStore.load(truststore, STORE_PASS);
				} finally {
					truststore.close();
				}
				SSLSocketFactory sslSocketFactory = new SSLSocketFactory(mTrustStore);
				sslSocketFactory.setHostnameVerifier(HOSTNAME_VERIFIER);
				schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

				ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
				ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

				// Replaces the shared static client, so a client returned earlier by getHttpClient
				// is no longer the current one.
				sClient = new DefaultHttpClient(manager, params) {
					@Override protected ConnectionKeepAliveStrategy createConnectionKeepAliveStrategy() {
						return new WseKeepAliveStrategy();
					}
				};
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			// Registered before execution so abortRunningRequsts can cancel it while the call is
			// blocked.
			addRequest(request);
			response = sClient.execute(request);
		} catch (SSLHandshakeException e) {
			Bundle bundle = new Bundle();
			bundle.putString("type", "SSLBumpType");
			EventHelper.getInstanse().sendEvent("EV_ERROR_Type", bundle);
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + request.getURI().toString());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + e.getMessage());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + e.toString());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + e.hashCode());
			// Example: a handshake failure whose message contains "Software caused connection
			// abort" is not rethrown; response stays null, so the check below throws 1009 instead
			// of 1012.
			if (!e.getMessage().contains("Software caused connection abort")) {
			    throw new ServiceErrorException(1012);
            }
		} catch (SSLPeerUnverifiedException e) {
			Bundle bundle = new Bundle();
			bundle.putString("type", "SSLBumpType");
			EventHelper.getInstanse().sendEvent("EV_ERROR_Type", bundle);
			throw new ServiceErrorException(1012);
		} finally {
			// Runs on success and on every exception; if abortRunningRequsts already cleared the
			// list, the remove finds nothing and has no effect.
			removeRequest(request);
		}

		if (response == null) {
			Log.e(TAG, "http response is null in " + jobID);
			throw new ServiceErrorException(1009);
		}	
		
		// The status code is only logged; any status, including error codes, is returned to the
		// caller.
		int statusCode = response.getStatusLine().getStatusCode();
		Log.d(TAG, "http job response status code: " + statusCode + " # " + request.getURI() + " # jobID " + jobID);
		
		return response;
	}
	
	/**
	 * Executes through internalExecute and decodes the whole entity body as UTF-8 text.
	 */
	public static String execute(HttpUriRequest request, String jobID) throws IOException,ServiceErrorException{
		HttpResponse response = internalExecute(request, jobID);
		HttpEntity entity = response.getEntity();
		
		// A response with no body, such as one to a HEAD request, is reported as
		// ServiceErrorException(1009) instead of returning an empty string.
		if (entity == null) {
			Log.e(TAG, "http resonse entity is null in " + jobID);
			throw new ServiceErrorException(1009);
		}
		InputStream in = entity.getContent();
		
		return convertStreamToString(in, jobID);
	}
	
	private static String convertStreamToString(InputStream is, String jobID)
			throws IOException {
		BufferedReader reader = null;
		
		// Reads in 512-char chunks into a builder that starts at 1024 chars and grows as needed;
		// an empty stream yields "".
		final StringBuilder sb = new StringBuilder(1024);
		char[] buf = new char[512];
		int count;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),
					buf.length);
			while ((count = reader.read(buf)) != -1) {
				sb.append(buf, 0, count);
			}
			
		} catch (IOException e) {
			Log.e(TAG, "stream2String exception in "+ jobID + " exception " + e.toString());
			// The error is logged with the job ID and then rethrown unchanged to the caller.
			throw e;
		} finally {
			// Closing the reader also closes the wrapped entity stream; a failure while closing is
			// only printed so that it cannot replace the result or an earlier exception.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return sb.toString();
	}
}
