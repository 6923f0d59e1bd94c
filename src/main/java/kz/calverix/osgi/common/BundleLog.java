/*
 * Enum singleton LOG that sends info and error messages to the OSGi LogService found through this
 * bundle's own context. discoverLogService must run first. Until it has set the service, log
 * prints only the message to standard error and drops the level and any exception. The service is
 * looked up once, so one registered later is not picked up.
 */
package kz.calverix.osgi.common;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogService;

public enum BundleLog {
	LOG;

	private LogService logService;

	public void discoverLogService() {
		BundleContext context = FrameworkUtil.getBundle(BundleLog.class).getBundleContext();
		logService = context.getService(context.getServiceReference(LogService.class));
	}

	public void info(String message) {
		log(LogService.LOG_INFO, message, null);
	}

	public void error(String message, Throwable exception) {
		log(LogService.LOG_ERROR, message, exception);
	}

	private void log(int level, String message, Throwable exception) {
		// an error before the log service is found still reaches the host's console
		if(logService == null) {
			System.err.println(message);
		} else {
			logService.log(level, message, exception);
		}
	}
}
