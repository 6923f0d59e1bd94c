/*
 * Immutable pair of a signer's X.509 certificate and its private key, exposed as public final
 * fields with no getters.
 */
package kz.calverix.osgi.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyPair {

	public final X509Certificate certificate;
	public final PrivateKey privateKey;

	public KeyPair(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

}
