/*
 * Enum singleton KALKANCRYPT that searches the java.security.Provider services registered in the
 * OSGi framework for the one named KALKAN and keeps it for getProvider. getProvider returns null
 * until discoverProviderService has run without throwing.
 */
package kz.calverix.osgi.common;

import java.security.Provider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public enum BundleProvider {
	KALKANCRYPT;

	private static final String PROVIDER_NAME = "KALKAN";

	private Provider provider;

	public void discoverProviderService() throws InvalidSyntaxException {
		BundleContext context = FrameworkUtil.getBundle(BundleProvider.class).getBundleContext();
		// A null filter matches every Provider service. The first one named KALKAN is kept, and if
		// none is named so the loop ends and IllegalStateException is thrown.
		for(ServiceReference<Provider> reference : context.getServiceReferences(Provider.class, null)) {
			Provider service = context.getService(reference);
			if(PROVIDER_NAME.equals(service.getName())) {
				provider = service;
				return;
			}
		}
		throw new IllegalStateException("No " + PROVIDER_NAME + " provider service");
	}

	public Provider getProvider() {
		return provider;
	}
}
