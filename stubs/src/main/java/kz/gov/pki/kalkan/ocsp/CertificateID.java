// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.ocsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertificateID extends org.bouncycastle.cert.ocsp.CertificateID {

	public static final String HASH_SHA1 = "1.3.14.3.2.26";

	public CertificateID(String hashAlgorithm, X509Certificate issuerCert, BigInteger number) throws Exception {
		super(new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgorithm))),
				new JcaX509CertificateHolder(issuerCert), number);
	}
}
