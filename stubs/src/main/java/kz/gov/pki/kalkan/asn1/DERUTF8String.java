// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.asn1;

public class DERUTF8String extends org.bouncycastle.asn1.DERUTF8String {
	public DERUTF8String(String string) {
		super(string);
	}
}
