package kz.calverix.osgi.dictionary;

public class EsedoConsts {
	// PKCS#9 messageDigest
	public static final String OID_SIGN_HASH = "1.2.840.113549.1.9.4";
	// PKCS#9 signingTime
	public static final String OID_SIGN_DATE = "1.2.840.113549.1.9.5";
	// no standard OID names the signed files: a UUID-based OID (X.667)
	public static final String OID_SIGNED_FILE_NAMES = "2.25.258201918997040575886788702884189964273";
	// id-ri-ocsp-response (RFC 5940)
	public static final String OID_OCSP_RESPONSE = "1.3.6.1.5.5.7.16.2";
	// X.520 distinguishedName
	public static final String OID_DN_NAME = "2.5.4.49";
	// PKCS#9 contentType
	public static final String OID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
	// CMS id-data
	public static final String OID_SIGNED_CONTENT_TYPE = "1.2.840.113549.1.7.1";
	// PKCS#9 signingDescription
	public static final String OID_SIGNING_DESCRIPTION = "1.2.840.113549.1.9.13";
}
