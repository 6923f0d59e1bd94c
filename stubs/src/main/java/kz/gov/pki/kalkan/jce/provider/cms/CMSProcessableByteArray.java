// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray implements CMSProcessable {
	public CMSProcessableByteArray(byte[] bytes) {
		super(bytes);
	}
}
