// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.asn1.x509;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name {
	public X509Name(String dirName) {
		super(dirName);
	}
}
