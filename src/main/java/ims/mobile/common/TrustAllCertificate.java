/*
 * Applies to an HTTPS connection a socket factory whose trust manager forwards each check to the
 * platform default X509 trust manager. It also sets a hostname verifier that logs the host and
 * session and then defers to the default verifier. Connections of any other type are left
 * unchanged, and any exception is logged and swallowed.
 */
package ims.mobile.common;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificate {
	final static TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
		@Override
		public X509Certificate[] getAcceptedIssuers() {return defaultTrustManager().getAcceptedIssuers();}
		@Override
		public void checkClientTrusted( X509Certificate[] certs, String authType ) throws CertificateException { defaultTrustManager().checkClientTrusted(certs, authType); }
        @Override
        public void checkServerTrusted( X509Certificate[] certs, String authType ) throws CertificateException { defaultTrustManager().checkServerTrusted(certs, authType); }
	}};

	/**
	 * Each call builds a new factory. Initializing it with a null KeyStore loads the system
	 * default trust store. If no X509TrustManager is found, or the lookup fails,
	 * IllegalStateException is thrown.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException e) {
			DebugMessage.println(e);
		}
		throw new IllegalStateException("No default X509TrustManager available");
	}

	public static void set(URLConnection conn) {
		try {
			// Configure SSL Context
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key managers mean no client certificate is offered.
			sc.init(null, trustAllCerts, new SecureRandom());
			// Get Context SSL Socket
			SSLSocketFactory ssf = sc.getSocketFactory();			
			// Validate SSL certificates with the platform defaults
			DebugMessage.println("conn " + conn.getClass().getName());
			if (conn instanceof HttpsURLConnection) {
					((HttpsURLConnection) conn).setSSLSocketFactory(ssf);
					((HttpsURLConnection) conn).setHostnameVerifier (new HostnameVerifier(){
						@Override
						public boolean verify(String urlHostName, SSLSession session) {
							DebugMessage.println("verify " + urlHostName + " " + session);
							return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
						}
					});
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
	}
}
