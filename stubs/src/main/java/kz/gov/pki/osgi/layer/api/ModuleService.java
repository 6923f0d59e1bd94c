// Stand-in for the NCALayer host API (a host program): the service a module registers and the host calls with JSON requests.
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {
	String process(String jsonString, String jsonAddInfo);
}
