// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.asn1.cms;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DERSet;

public class Attribute extends org.bouncycastle.asn1.cms.Attribute {
	public Attribute(DERObjectIdentifier attrType, DERSet attrValues) {
		super(attrType, attrValues);
	}
}
