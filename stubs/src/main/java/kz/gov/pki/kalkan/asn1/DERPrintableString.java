// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.asn1;

import java.nio.charset.StandardCharsets;

public class DERPrintableString extends org.bouncycastle.asn1.DERPrintableString {
	public DERPrintableString(byte[] string) {
		super(new String(string, StandardCharsets.ISO_8859_1));
	}
}
