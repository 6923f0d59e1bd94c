// Stand-in for the NCALayer host (a host program): embeds Apache Felix, exports the host's packages to bundles,
// registers the KALKAN provider and a LogService that prints to stderr, installs and starts the module's bundle,
// then reads one JSON request a line from stdin and prints each answer, each line on its own thread.
// Start: Host <bundle jar> [<CA PKCS12 file> <password>]: with a CA file it starts the OCSP responder stand-in
// on loopback and points the setting ocsp.url at it. The system property origin, when set, is handed with each request
// as the origin of the page that sent it.
package kz.gov.pki.osgi.layer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.ocsp.OcspResponder;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

public class Host {

	private static final String PACKAGES = "kz.gov.pki.osgi.layer.api,kz.gov.pki.kalkan.asn1,kz.gov.pki.kalkan.asn1.cms,"
			+ "kz.gov.pki.kalkan.asn1.x509,kz.gov.pki.kalkan.jce.provider,kz.gov.pki.kalkan.jce.provider.cms,"
			+ "kz.gov.pki.kalkan.ocsp,kz.gov.pki.kalkan.util.encoders,org.osgi.service.log;version=1.3.0,"
			+ "org.bouncycastle.asn1;org.bouncycastle.cert.ocsp;version=1.87";

	public static ModuleService start(String bundleJar) throws Exception {
		KalkanProvider provider = new KalkanProvider();
		Security.addProvider(provider);
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PACKAGES);
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		context.registerService(Provider.class, provider, null);
		context.registerService(LogService.class, new StderrLog(), null);
		context.installBundle(new File(bundleJar).toURI().toString()).start();
		return context.getService(context.getServiceReferences(ModuleService.class, "(module=kz.calverix.osgi.CmsSigner)").iterator().next());
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 2) {
			System.setProperty("ocsp.url", OcspResponder.start(args[1], args[2]));
		}
		ModuleService service = start(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		List<Thread> threads = new ArrayList<>();
		String addInfo = System.getProperty("origin") == null ? null : "{\"origin\":\"" + System.getProperty("origin") + "\"}";
		for (String line; (line = in.readLine()) != null;) {
			String request = line;
			Thread thread = new Thread(() -> System.out.println(service.process(request, addInfo)));
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads) {
			thread.join();
		}
		System.exit(0);
	}

	static class StderrLog implements LogService {
		public void log(int level, String message) {
			log(null, level, message, null);
		}

		public void log(int level, String message, Throwable exception) {
			log(null, level, message, exception);
		}

		@SuppressWarnings("rawtypes")
		public void log(ServiceReference sr, int level, String message) {
			log(sr, level, message, null);
		}

		@SuppressWarnings("rawtypes")
		public void log(ServiceReference sr, int level, String message, Throwable exception) {
			System.err.println("log " + level + ": " + message);
			if (exception != null) {
				exception.printStackTrace();
			}
		}
	}
}
