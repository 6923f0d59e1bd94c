// Stand-in for the OCSP responder (a server): an HTTP server on loopback that parses each OCSP request and answers
// each certificate ID in it as good, signed with the CA key of the PKCS12 file given at its start.
package kz.gov.pki.ocsp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;

import com.sun.net.httpserver.HttpServer;

public class OcspResponder {

	// starts the responder on a free loopback port and answers its URL
	public static String start(String caFile, String password) throws Exception {
		BouncyCastleProvider provider = new BouncyCastleProvider();
		KeyStore store = KeyStore.getInstance("PKCS12", provider);
		try (InputStream in = new FileInputStream(caFile)) {
			store.load(in, password.toCharArray());
		}
		String alias = store.aliases().nextElement();
		X509Certificate caCert = (X509Certificate) store.getCertificate(alias);
		ContentSigner signer = new JcaContentSignerBuilder("GOST3411WITHECGOST3410").setProvider(provider)
				.build((PrivateKey) store.getKey(alias, password.toCharArray()));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] response;
			try {
				OCSPReq request = new OCSPReq(Streams.readAll(exchange.getRequestBody()));
				BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caCert.getPublicKey(),
						new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
				for (Req req : request.getRequestList()) {
					// Each ID is answered good with no lookup, even for another issuer. An OCSP
					// responder answers revoked or unknown where its records say so.
					builder.addResponse(req.getCertID(), CertificateStatus.GOOD);
				}
				response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
						builder.build(signer, new X509CertificateHolder[] {new JcaX509CertificateHolder(caCert)}, new Date())).getEncoded();
			} catch (Exception e) {
				// A request that cannot be parsed gets no OCSP answer here, whereas an OCSP
				// responder replies with an unsuccessful status such as malformedRequest.
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			exchange.sendResponseHeaders(200, response.length);
			exchange.getResponseBody().write(response);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
