package com.pelsavio.service;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache socket factory for https whose sockets trust the platform's certificate authorities and,
 * beside them, the certificates in the given trust store. The plain SSLSocketFactory trusts only
 * the given store, so over an empty store it would refuse every server.
 * The host name is checked with the factory's hostname verifier, as the base class does.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	private final SSLContext mSslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
		super(truststore);
		mSslContext.init(null, new TrustManager[] { new StoreAndSystemTrustManager(truststore) }, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	/**
	 * A chain is trusted when the platform's trust manager or the one over the given store accepts
	 * it; otherwise the first refusal is thrown.
	 */
	private static class StoreAndSystemTrustManager implements X509TrustManager {
		private final List<X509TrustManager> mManagers = new ArrayList<>(2);

		StoreAndSystemTrustManager(KeyStore truststore) throws GeneralSecurityException {
			addManagers(null);
			if (truststore != null && truststore.size() > 0) {
				addManagers(truststore);
			}
		}

		private void addManagers(KeyStore store) throws GeneralSecurityException {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					mManagers.add((X509TrustManager) tm);
				}
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, authType, false);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, authType, true);
		}

		/** Trusted when any of the managers trusts the chain; else the first manager's refusal. */
		private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
			CertificateException first = null;
			for (X509TrustManager tm : mManagers) {
				try {
					if (server) {
						tm.checkServerTrusted(chain, authType);
					} else {
						tm.checkClientTrusted(chain, authType);
					}
					return;
				} catch (CertificateException e) {
					if (first == null) {
						first = e;
					}
				}
			}
			throw first != null ? first : new CertificateException("No trust manager");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			List<X509Certificate> issuers = new ArrayList<>();
			for (X509TrustManager tm : mManagers) {
				for (X509Certificate cert : tm.getAcceptedIssuers()) {
					issuers.add(cert);
				}
			}
			return issuers.toArray(new X509Certificate[0]);
		}
	}
}
