// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.asn1;

import java.util.Date;

public class DERGeneralizedTime extends org.bouncycastle.asn1.DERGeneralizedTime {
	public DERGeneralizedTime(Date time) {
		super(time);
	}
}
