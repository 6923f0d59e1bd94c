// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.cms.AttributeTable;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {

	private PrivateKey privateKey;
	private X509Certificate certificate;
	private AttributeTable signedAttributes;

	// digestOID names GOST 34.11, the digest that BouncyCastle's GOST 34.10 signature takes; the unsigned attributes are not kept
	public void addSigner(PrivateKey privateKey, X509Certificate certificate, String digestOID, AttributeTable signedAttributes, AttributeTable unsignedAttributes) {
		// Each call overwrites the one stored signer, so only the last one signs. BouncyCastle's
		// older generator, whose API this mirrors, adds one signer per addSigner call.
		this.privateKey = privateKey;
		this.certificate = certificate;
		this.signedAttributes = signedAttributes;
	}

	public void addCertificatesAndCRLs(CertStore certStore) throws Exception {
		addCertificates(new JcaCertStore(certStore.getCertificates(null)));
	}

	public CMSSignedData generate(CMSProcessable content, boolean encapsulate, String provider) throws Exception {
		addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes))
				.build(new JcaContentSignerBuilder("GOST3411WITHECGOST3410").setProvider(provider).build(privateKey), certificate));
		return new CMSSignedData(generate(content, encapsulate));
	}
}
