// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class DERSet extends org.bouncycastle.asn1.DERSet {
	public DERSet(ASN1Encodable element) {
		super(element);
	}
}
