/*
 * Integration test that starts the host with the module bundle, a loopback OCSP responder and a
 * loopback file server, then drives the module only through ModuleService.process JSON calls.
 * startHost runs once and fills the static state every test shares: the service, the random
 * 300000-byte payload also written to data.bin, the issuer certificate in Base64 and the slow
 * server's URLs. Signing answers are checked by decoding the Base64 CMS in body.result, verifying
 * it over the payload with the signer's certificate, then reading signed attributes by OID.
 */
package kz.calverix.osgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import kz.calverix.osgi.dictionary.EsedoConsts;
import kz.gov.pki.ocsp.OcspResponder;
import kz.gov.pki.osgi.layer.Host;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ModuleServiceIT {

	private static final String PASSWORD = "123456";
	/**
	 * startHost deletes this file before Host.start, so that startWritesRunParamsOnlyWhenAbsent
	 * sees what the host start wrote and not a file left by an earlier run.
	 */
	private static final Path RUN_PARAMS = Paths.get("ncalayer.l4j.ini");

	private static ModuleService service;
	/**
	 * Random bytes from startHost. Every signing call signs these bytes, whether it reads them
	 * from data.bin or from the loopback server.
	 */
	private static byte[] data = new byte[300000];
	private static String origin;
	/**
	 * The query after the question mark is the server's pause in milliseconds; for example
	 * slowLink + "1500" stalls 1.5 s halfway through.
	 */
	private static String slowLink;
	private static String issuerCert;

	@BeforeClass
	public static void startHost() throws Exception {
		Files.deleteIfExists(RUN_PARAMS);
		// OcspService reads ocsp.url on each request, so signing asks this loopback responder,
		// which signs with the CA key from ca.p12.
		System.setProperty("ocsp.url", OcspResponder.start(resource("ca.p12"), PASSWORD));
		System.setProperty("kaztoken.file", resource("token.p12"));
		service = Host.start(System.getProperty("bundle.jar"));
		// certificate() loads with the KALKAN provider that Host.start adds, so it can only run
		// after that call.
		issuerCert = Base64.getEncoder().encodeToString(certificate("ca.p12", "ca").getEncoded());
		new Random().nextBytes(data);
		Files.write(Paths.get("data.bin"), data);
		// serves data, pausing for the query's milliseconds halfway
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The full length is declared up front, so with query 1500 the reader gets 150000 bytes,
		// waits 1.5 s, then gets the other 150000. A request with no query makes parseLong fail
		// with NumberFormatException.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data, 0, data.length / 2);
			out.flush();
			try {
				Thread.sleep(Long.parseLong(exchange.getRequestURI().getQuery()));
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			out.write(data, data.length / 2, data.length - data.length / 2);
			exchange.close();
		});
		server.start();
		// Port 0 lets the system pick a free port. origin is later passed in addInfo as the page
		// origin that owns slowLink.
		origin = "http://127.0.0.1:" + server.getAddress().getPort();
		slowLink = origin + "/?";
	}

	@Test
	public void startWritesRunParamsOnlyWhenAbsent() throws Exception {
		// trim allows a trailing line break in the file the host start wrote. The last check needs
		// no trim because this test wrote those exact bytes itself.
		assertEquals("-Xmx768M", new String(Files.readAllBytes(RUN_PARAMS)).trim());
		Files.write(RUN_PARAMS, "-Xmx1G".getBytes());
		// A second start gets its own temporary framework storage. Its service is unused; only the
		// untouched file matters.
		Host.start(System.getProperty("bundle.jar"));
		assertEquals("-Xmx1G", new String(Files.readAllBytes(RUN_PARAMS)));
	}

	@Test
	public void answersIdlePercentAndUnknownMethod() {
		// This passes only while no signing is in flight. Every other test waits for its calls to
		// finish before returning.
		assertEquals(100, call("getProcessPercent", new JSONObject()).getJSONObject("body").getInt("result"));
		assertEquals("method_not_defined", call("nope", new JSONObject()).getString("errorCode"));
	}

	@Test
	public void createCMSSignatureSignsWithOcspResponse() throws Exception {
		X509Certificate signer = certificate("user.p12", "user");
		// The file is passed as a file: URI with its exact size and signed by the user key from
		// signArgs.
		SignerInformation info = verify(call("createCMSSignature", signArgs(new File("data.bin").toURI().toString(), data.length)), signer);
		// The messageDigest attribute must equal the GOST 34.11 hash of the raw payload.
		assertArrayEquals(MessageDigest.getInstance("GOST3411", "KALKAN").digest(data),
				ASN1OctetString.getInstance(attribute(info, EsedoConsts.OID_SIGN_HASH)).getOctets());
		// The OCSP attribute wraps the responder's encoded answer in an octet string. Its first
		// single response must name the signer's serial, which shows the module asked about the
		// signer's own certificate.
		OCSPResp ocsp = new OCSPResp(ASN1OctetString.getInstance(attribute(info, EsedoConsts.OID_OCSP_RESPONSE)).getOctets());
		assertEquals(OCSPResp.SUCCESSFUL, ocsp.getStatus());
		assertEquals(signer.getSerialNumber(), ((BasicOCSPResp) ocsp.getResponseObject()).getResponses()[0].getCertID().getSerialNumber());
		assertEquals("data.bin", attribute(info, EsedoConsts.OID_SIGNED_FILE_NAMES).toString());
		// The DN attribute is compared as a parsed X500Name rather than as a string.
		assertEquals(X500Name.getInstance(signer.getSubjectX500Principal().getEncoded()), X500Name.getInstance(attribute(info, EsedoConsts.OID_DN_NAME)));
	}

	@Test
	public void createCMSSignatureAnswersErrors() throws Exception {
		String link = new File("data.bin").toURI().toString();
		// Each case changes one argument of signArgs: a wrong store password and an empty size
		// both give PROCESS_ERROR.
		assertError("PROCESS_ERROR", signArgs(link, data.length).put("password", "wrong"));
		assertError("PROCESS_ERROR", signArgs(link, data.length).put("signFilesSize", ""));
		assertError("CONTEXT_DOWNLOAD_ERROR", signArgs(link + ".absent", data.length));
		// A size of -1 and of 299999 are size errors, while 300001, one byte more than the file
		// has, gives CONTEXT_CAN_NOT_DOWNLOAD_ALL_BYTES.
		assertError("CONTEXT_SIZE_ERROR", signArgs(link, -1));
		assertError("CONTEXT_SIZE_ERROR", signArgs(link, data.length - 1));
		assertError("CONTEXT_CAN_NOT_DOWNLOAD_ALL_BYTES", signArgs(link, data.length + 1));
		// a page's request signs only links on its own origin
		JSONObject request = new JSONObject().put("method", "createCMSSignature");
		String addInfo = new JSONObject().put("origin", origin).toString();
		// With an origin in addInfo, the file: link lies off that origin and is refused as a
		// download error. The same request object is reused, and put replaces its args.
		assertEquals("CONTEXT_DOWNLOAD_ERROR", new JSONObject(service.process(request.put("args", signArgs(link, data.length)).toString(), addInfo)).getString("errorCode"));
		// slowLink with a pause of 0 is on the given origin, so it signs.
		verify(new JSONObject(service.process(request.put("args", signArgs(slowLink + "0", data.length)).toString(), addInfo)), certificate("user.p12", "user"));
	}

	@Test
	public void getKaztokenKeysListsTokenKeys() throws Exception {
		JSONArray keys = call("getKaztokenKeys", new JSONObject().put("tokenPassword", PASSWORD)).getJSONObject("body").getJSONArray("result");
		// token.p12 holds two keys, and each answer is matched back by its alias to its
		// certificate there.
		assertEquals(2, keys.length());
		for(int i = 0; i < keys.length(); i++) {
			JSONObject key = keys.getJSONObject(i);
			X509Certificate certificate = certificate("token.p12", key.getString("alias"));
			assertEquals(certificate.getSubjectDN().getName(), key.getString("subjectDN"));
			// notAfter must be text such as 31.12.2030: day, month and a year in 2000 to 2099.
			assertTrue(key.getString("notAfter").matches("\\d\\d\\.\\d\\d\\.20\\d\\d"));
			assertEquals("ECGOST3410", key.getString("algorithm"));
		}
		assertEquals("PROCESS_ERROR", call("getKaztokenKeys", new JSONObject().put("tokenPassword", "wrong")).getString("errorCode"));
	}

	@Test
	public void createKaztokenCMSSignatureSignsWithTokenKey() throws Exception {
		JSONObject args = signArgs(new File("data.bin").toURI().toString(), data.length)
				.put("tokenPassword", PASSWORD).put("keyPassword", PASSWORD).put("alias", "token2");
		verify(call("createKaztokenCMSSignature", args), certificate("token.p12", "token2"));
	}

	@Test
	public void signingReportsProgressRefusesSecondAndStopsUnpolled() throws Exception {
		// A 10.5 s stall with no getProcessPercent call during it makes this signing answer
		// PROCESS_STOPPED.
		assertError("PROCESS_STOPPED", signArgs(slowLink + "10500", data.length));
		JSONObject args = signArgs(slowLink + "1500", data.length);
		// The signing runs on another thread so this one can poll. 500 ms in, the download is
		// stalled after half the bytes, so the percent must lie in 0 to 99.
		CompletableFuture<JSONObject> signing = CompletableFuture.supplyAsync(() -> call("createCMSSignature", args));
		Thread.sleep(500);
		int percent = call("getProcessPercent", new JSONObject()).getJSONObject("body").getInt("result");
		assertTrue(percent >= 0 && percent <= 99);
		// A second signing started while the first is stalled is refused with ALREADY_PROCESSING.
		assertError("ALREADY_PROCESSING", signArgs(slowLink + "0", data.length));
		// get waits for the 1.5 s stall to end. Afterwards the idle percent is back to 100.
		verify(signing.get(), certificate("user.p12", "user"));
		assertEquals(100, call("getProcessPercent", new JSONObject()).getJSONObject("body").getInt("result"));
	}

	private static String resource(String name) throws Exception {
		// new File(URI) accepts only file: URIs, so resources must lie on disk and not inside a
		// jar.
		return new File(ModuleServiceIT.class.getResource("/" + name).toURI()).getPath();
	}

	private static X509Certificate certificate(String file, String alias) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "KALKAN");
		try(InputStream in = new FileInputStream(resource(file))) {
			store.load(in, PASSWORD.toCharArray());
		}
		return (X509Certificate) store.getCertificate(alias);
	}

	private static JSONObject signArgs(String link, int size) throws Exception {
		// These are default arguments for the user key in user.p12, with the CA certificate from
		// startHost. Tests override single keys with put.
		return new JSONObject().put("storagePath", resource("user.p12")).put("password", PASSWORD).put("signFilesLink", link)
				.put("signFilesSize", size).put("signFileNames", "data.bin")
				.put("issuerCert", issuerCert);
	}

	private static JSONObject call(String method, JSONObject args) {
		// A null addInfo sends no page origin, and then the file: link in signArgs is signed, as
		// the other tests show.
		return new JSONObject(service.process(new JSONObject().put("method", method).put("args", args).toString(), null));
	}

	private static void assertError(String errorCode, JSONObject args) {
		// This always calls createCMSSignature.
		JSONObject answer = call("createCMSSignature", args);
		assertEquals(false, answer.getBoolean("success"));
		assertEquals(errorCode, answer.getString("errorCode"));
	}

	private static SignerInformation verify(JSONObject answer, X509Certificate signer) throws Exception {
		// The content is supplied from data, so verification checks the signature against the
		// payload bytes. Only the first signer is examined.
		byte[] cms = Base64.getDecoder().decode(answer.getJSONObject("body").getString("result"));
		SignerInformation info = new CMSSignedData(new CMSProcessableByteArray(data), cms).getSignerInfos().getSigners().iterator().next();
		assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("KALKAN").build(signer)));
		return info;
	}

	private static ASN1Encodable attribute(SignerInformation info, String oid) {
		// AttributeTable.get gives null for an OID that is absent, so a missing attribute ends in
		// NullPointerException. Only the first value of the set is returned.
		return info.getSignedAttributes().get(new ASN1ObjectIdentifier(oid)).getAttrValues().getObjectAt(0);
	}
}
