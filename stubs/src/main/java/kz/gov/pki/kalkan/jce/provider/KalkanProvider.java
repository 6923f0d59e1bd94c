// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.jce.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

	public KalkanProvider() {
		super("KALKAN", 1.0, "BouncyCastle's algorithms under the name KALKAN");
		putAll(new BouncyCastleProvider());
		put("KeyStore.AKKaztokenStore", KaztokenStore.class.getName());
	}

	// Stand-in for the KAZTOKEN token (a device): opens, in place of the token, the PKCS12 file named by the
	// system property kaztoken.file with the token password; getKey hands on to BouncyCastle's PKCS12 store.
	public static class KaztokenStore extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {
		@Override
		public void engineLoad(InputStream tokenName, char[] tokenPassword) throws IOException, NoSuchAlgorithmException, CertificateException {
			try (InputStream file = new FileInputStream(System.getProperty("kaztoken.file"))) {
				super.engineLoad(file, tokenPassword);
			}
		}
	}
}
