/*
 * Bundle activator whose start looks up the crypto provider and log services and publishes a
 * ModuleServiceImpl under the ModuleService interface with a module property. It then writes an
 * ini file with a heap limit if none exists yet. Any failure during start is logged and replaced
 * by a generic exception, so the framework sees the bundle as failed.
 */
package kz.calverix.osgi;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.calverix.osgi.common.BundleLog;
import kz.calverix.osgi.common.BundleProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class CmsSignerBundleActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		try {
			BundleProvider.KALKANCRYPT.discoverProviderService();
			BundleLog.LOG.discoverLogService();
			Hashtable<String, String> props = new Hashtable<String, String>();
			props.put("module", "kz.calverix.osgi.CmsSigner");
			context.registerService(ModuleService.class.getName(), new ModuleServiceImpl(), props);
			writeRunParams();
			Utils.printMemory(true);
		} catch (Exception e) {
			BundleLog.LOG.error(e.getMessage(), e);
			throw new Exception("Can not start bundle CmsSigner!");
		}
	}

	/**
	 * Nothing is released here; the framework unregisters services registered through the bundle
	 * context when the bundle stops.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {

	}

	private static void writeRunParams() {
		// Errors are printed and swallowed, so start goes on even if the ini file cannot be
		// written.
		try {
			Path file = Paths.get("ncalayer.l4j.ini");
			if(!Files.exists(file)) {
				PrintWriter writer = new PrintWriter("ncalayer.l4j.ini", "UTF-8");
				writer.println("-Xmx768M");
				writer.close();
			} else {
				BundleLog.LOG.info("ncalayer.l4j.ini exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
