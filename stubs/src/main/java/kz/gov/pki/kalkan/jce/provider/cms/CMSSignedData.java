// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.jce.provider.cms;

import org.bouncycastle.cms.CMSException;

public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {
	CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) throws CMSException {
		super(signedData.toASN1Structure());
	}
}
