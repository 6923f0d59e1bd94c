/*
 * Asks an OCSP responder about one certificate. It builds a request holding a SHA-1 certificate ID
 * made from the issuer certificate and the certificate's serial number, posts it over HTTP to the
 * URL in the system property ocsp.url, and returns the raw response bytes without parsing them.
 */
package kz.calverix.osgi.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.OCSPReqGenerator;

public class OcspService {

	// the responder's URL: the system property ocsp.url
	private static final String OCSP_URL = "ocsp.url";

	public static byte[] getOcspResp(X509Certificate cert, X509Certificate caCert) throws Exception {
		OCSPReqGenerator generator = new OCSPReqGenerator();
		generator.addRequest(new CertificateID(CertificateID.HASH_SHA1, caCert, cert.getSerialNumber()));
		byte[] request = generator.generate().getEncoded();
		// When ocsp.url is unset, getProperty gives null and the URL constructor throws
		// MalformedURLException, which propagates to the caller.
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(OCSP_URL)).openConnection();
		// With output enabled, opening the output stream turns the default GET into a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/ocsp-request");
		try(OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		// For an HTTP error status getInputStream throws IOException, so only a successful answer
		// returns bytes.
		try(InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1) {
				response.write(buffer, 0, read);
			}
			return response.toByteArray();
		}
	}
}
