/*
 * Small helpers for certificate parsing, Base64 conversion, megabyte arithmetic and heap logging.
 */
package kz.calverix.osgi;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.calverix.osgi.common.BundleLog;

public class Utils {

	public static X509Certificate getCert(byte[] cert) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
	}

	/**
	 * A null input returns null instead of reaching the decoder.
	 */
	public static byte[] b64decode(String b64) {
		if(b64 == null) {
			return null;
		}
		return Base64.decode(b64);
	}

	public static String bytesToBase64(byte[] bytes) {
		if(bytes != null) {
			return new String(java.util.Base64.getEncoder().encode(bytes));
		}
		return null;
	}

	/**
	 * Integer division truncates: 3000000 bytes gives 2.
	 */
	public static int getMegaBytes(int bytes) {
		return bytes / (1024 * 1024);
	}

	/**
	 * The product is an int, so 2048 megabytes or more overflows.
	 */
	public static int getBytes(int megaBytes) {
		return megaBytes * 1024 * 1024;
	}

	/**
	 * With false nothing is read or logged. With true the current, maximum and free heap sizes in
	 * bytes go to the bundle log.
	 */
	public static void printMemory(boolean isWriteLog) {
		if(isWriteLog) {
			long heapSize = Runtime.getRuntime().totalMemory();
			long heapMaxSize = Runtime.getRuntime().maxMemory();
			long heapFreeSize = Runtime.getRuntime().freeMemory();
			String message = "heapSize:" + heapSize +
					"; heapMaxSize:" + heapMaxSize +
					"; heapFreeSize:" + heapFreeSize;
			BundleLog.LOG.info(message);
		}
	}
	
}
