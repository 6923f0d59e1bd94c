/*
 * Reads keys from a hardware token through a provider-specific KeyStore type, opened by passing
 * the token name's UTF-8 bytes to load as its input stream. getKeysInfo walks every alias and
 * turns its certificate into a KeyInfo summary. getKeyPair fetches one alias's certificate and
 * private key for signing.
 */
package kz.calverix.osgi;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.calverix.osgi.model.KeyInfo;
import kz.calverix.osgi.model.KeyPair;

public class KaztokenProcessor {

	private static final String TOKEN_NAME = "DigiFlow LLP. KAZTOKEN 0";
	private static final String STORE_NAME = "AKKaztokenStore";

	public static ArrayList<KeyInfo> getKeysInfo(KalkanProvider kalkanProvider, String tokenPassword) throws Exception {
		KeyStore store = KeyStore.getInstance(STORE_NAME, kalkanProvider.getName());
		// The token PIN goes through getCharPassword, so an empty or missing password reaches load
		// as null.
		store.load(new ByteArrayInputStream(TOKEN_NAME.getBytes("UTF-8")), getCharPassword(tokenPassword));
		Enumeration<?> en = store.aliases();
		ArrayList<KeyInfo> res = new ArrayList<KeyInfo>();
		while (en.hasMoreElements()) {
			String alias = en.nextElement().toString();
			X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
			// Each entry carries the alias, the subject DN, the expiry date as dd.MM.yyyy and the
			// public key algorithm name.
			KeyInfo keyInfo = new KeyInfo(alias, certificate.getSubjectDN().getName(), getDate(certificate.getNotAfter()), getAlg(certificate));
			res.add(keyInfo);
		}
		return res;
	}

	public static KeyPair getKeyPair(KalkanProvider kalkanProvider, String tokenPassword, String alias, String keyPassword) throws Exception {
		KeyStore store = KeyStore.getInstance(STORE_NAME, kalkanProvider.getName());
		store.load(new ByteArrayInputStream(TOKEN_NAME.getBytes("UTF-8")), getCharPassword(tokenPassword));
		X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
		// The key password is separate from the token password, and both get the same
		// empty-to-null mapping.
		PrivateKey privateKey = (PrivateKey) store.getKey(alias, getCharPassword(keyPassword));
		return new KeyPair(certificate, privateKey);
	}

	private static char[] getCharPassword(String password) {
		if(password == null || password.length() <= 0) {
			return null;
		} else {
			return password.toCharArray();
		}
	}

	private static String getAlg(X509Certificate certificate) {
		return certificate.getPublicKey().getAlgorithm();
	}
	
	private static String getDate(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

}
