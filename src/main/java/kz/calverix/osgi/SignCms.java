/*
 * Builds a CMS signature over an in-memory byte array, taking the signer key either from a PKCS12
 * file or from the hardware token. It fetches an OCSP response for the signer certificate against
 * the given CA certificate. It then attaches signed attributes keyed by EsedoConsts: a GOST3411
 * hash of the data, the signing time, optional file names and OCSP response, the subject DN, a
 * content type and a description. Between stages it calls SignProcessor.checkNeedStopProcess, so a
 * stoppable run aborts once the progress poller falls silent.
 */
package kz.calverix.osgi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.DERGeneralizedTime;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERPrintableString;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.DERUTF8String;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.calverix.osgi.dictionary.EsedoConsts;
import kz.calverix.osgi.model.KeyPair;
import kz.calverix.osgi.ocsp.OcspService;

public class SignCms {

	public static byte[] signCMS(KalkanProvider provider, String keyFileName, String password, byte[] dataToSign, String signFileNames, String caCertB64, boolean isStoppable, String tokenPassword, String keyPassword, String alias) throws Exception {
		// With a false flag printMemory reads and logs nothing.
		Utils.printMemory(false);
		X509Certificate caCert = Utils.getCert(Utils.b64decode(caCertB64));
		PrivateKey privateKey = null;
		X509Certificate x509Certificate = null;
		// A non-null key file name selects the file route. Callers pass null to use the token with
		// tokenPassword, keyPassword and alias.
		if(keyFileName != null) {
			File file = new File(keyFileName);
			byte[] buf;
			try (FileInputStream f = new FileInputStream(file)) {
				buf = new byte[f.available()];
				f.read(buf, 0, f.available());
			}
			KeyStore ks = KeyStore.getInstance("PKCS12", provider.getName());
			ks.load(new ByteArrayInputStream(buf), password.toCharArray());
			Enumeration<?> en = ks.aliases();
			// the last alias of the storage is used
			String aliasFromStorage = alias;
			while (en.hasMoreElements()) {
				aliasFromStorage = en.nextElement().toString();
			}
			privateKey = (PrivateKey) ks.getKey(aliasFromStorage, password.toCharArray());
			x509Certificate = (X509Certificate) ks.getCertificate(aliasFromStorage);
		} else {
			KeyPair keyPair = KaztokenProcessor.getKeyPair(provider, tokenPassword, alias, keyPassword);
			privateKey = keyPair.privateKey;
			x509Certificate = keyPair.certificate;
		}
		// Each check throws PROCESS_STOPPED if no progress poll has happened for more than ten
		// seconds; passing isStoppable false turns the checks off.
		SignProcessor.checkNeedStopProcess(isStoppable);
		// A null response simply leaves out the OCSP attribute below.
		byte[] ocspResponse = OcspService.getOcspResp(x509Certificate, caCert);


		ASN1EncodableVector attr = new ASN1EncodableVector();
		SignProcessor.checkNeedStopProcess(isStoppable);
		MessageDigest md = MessageDigest.getInstance("GOST3411", "KALKAN");
		md.reset();
		byte[] hash = md.digest(dataToSign);
		attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_SIGN_HASH), new DERSet(new DEROctetString(hash))));
		attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_SIGN_DATE), new DERSet(new DERGeneralizedTime(new Date()))));

		if(signFileNames != null) {
			attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_SIGNED_FILE_NAMES), new DERSet(new DERUTF8String(signFileNames))));
		}
		if(ocspResponse != null) {
			attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_OCSP_RESPONSE), new DERSet(new DEROctetString(ocspResponse))));
		}
		attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_DN_NAME), new DERSet(new X509Name(x509Certificate.getSubjectDN().getName()))));
		attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_CONTENT_TYPE), new DERSet(new DERObjectIdentifier(EsedoConsts.OID_SIGNED_CONTENT_TYPE))));
		String descStr = "ESEDO";
		// The array is one byte longer than the text, so the printable string holds the five
		// letters followed by a zero byte.
		byte[] descr = new byte[descStr.length() + 1];
		System.arraycopy(descStr.getBytes(), 0, descr, 0, descStr.length());
		attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_SIGNING_DESCRIPTION), new DERSet(new DERPrintableString(descr))));

		AttributeTable attributeTable = new AttributeTable(attr);

		// The store holds only the signer certificate, so the result carries no CA chain.
		CertStore chainStore = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(new X509Certificate[]{x509Certificate})), "KALKAN");

		CMSSignedDataGenerator sgen = new CMSSignedDataGenerator();
		sgen.addSigner(privateKey, x509Certificate, "1.2.398.3.10.1.3", attributeTable, null);
		sgen.addCertificatesAndCRLs(chainStore);
		CMSProcessable content = new CMSProcessableByteArray(dataToSign);
		CMSSignedData signeddata;
		try {
			signeddata = sgen.generate(content, false, "KALKAN");
		} catch (OutOfMemoryError e) {
			Utils.printMemory(true);
			throw e;
		}
		Utils.printMemory(true);
		byte[] encoded = signeddata.getEncoded();
		SignProcessor.checkNeedStopProcess(isStoppable);
		return encoded;
	}
	
}
