// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.jce.provider.cms;

public interface CMSProcessable extends org.bouncycastle.cms.CMSTypedData {
}
