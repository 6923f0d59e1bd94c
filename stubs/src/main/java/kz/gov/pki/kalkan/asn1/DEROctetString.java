// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.asn1;

public class DEROctetString extends org.bouncycastle.asn1.DEROctetString {
	public DEROctetString(byte[] octets) {
		super(octets);
	}
}
