/*
 * Immutable value object with four strings that describe one key entry: its alias, subject DN,
 * expiry kept as text, and algorithm name.
 */
package kz.calverix.osgi.model;

public class KeyInfo {

	private final String alias;
	private final String subjectDN;
	private final String notAfter;
	private final String algorithm;

	public KeyInfo(String alias, String subjectDN, String notAfter, String algorithm) {
		this.alias = alias;
		this.subjectDN = subjectDN;
		this.notAfter = notAfter;
		this.algorithm = algorithm;
	}

	public String getAlias() {
		return alias;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public String getNotAfter() {
		return notAfter;
	}

	public String getAlgorithm() {
		return algorithm;
	}

}
