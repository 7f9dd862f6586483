/*
 * Implements X509TrustManager by forwarding each check to the platform's default X509 trust
 * manager. That manager is looked up anew on every call from a TrustManagerFactory initialised
 * with the default key store. Lookup failures surface as CertificateException from the check
 * methods, and as an empty issuer list from getAcceptedIssuers.
 */
package com.quavofen.ndconnect.gcm;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class ServerTrustManager implements X509TrustManager {

	final HttpClientFactory owner;

	ServerTrustManager(HttpClientFactory owner) {
		this.owner = owner;
	}

	// Looks up the platform's default trust manager to validate certificate chains
	private X509TrustManager systemTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trusted certificates.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		// Reached only when the factory returns no X509TrustManager.
		throw new CertificateException("No X509TrustManager available");
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authorizationType) throws CertificateException {
		systemTrustManager().checkClientTrusted(chain, authorizationType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authorizationType) throws CertificateException {
		systemTrustManager().checkServerTrusted(chain, authorizationType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return systemTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// getAcceptedIssuers cannot throw, so a failed lookup reports no accepted issuers.
			return new X509Certificate[0];
		}
	}

}
