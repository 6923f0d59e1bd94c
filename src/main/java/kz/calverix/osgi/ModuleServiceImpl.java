/*
 * Entry point for requests from the host layer. process parses a JSON request and dispatches on
 * its method field to signing, progress or token-key listing, answering with a JSON string that
 * carries a success flag. Signing results come back Base64-encoded in body.result. Exceptions
 * inside the dispatch become an error response whose errorCode is the SignException's error name
 * or PROCESS_ERROR. The optional second argument supplies the caller's origin, which restricts
 * where signed content may be downloaded from.
 */
package kz.calverix.osgi;

import java.net.URL;
import java.util.ArrayList;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.calverix.osgi.common.BundleLog;
import kz.calverix.osgi.common.BundleProvider;
import kz.calverix.osgi.dictionary.Errors;
import kz.calverix.osgi.model.KeyInfo;

import org.json.JSONObject;
import org.json.JSONStringer;

public class ModuleServiceImpl implements ModuleService {

	private static final String CREATE_CMS_SIGNATURE = "createCMSSignature";
	private static final String CREATE_KAZTOKEN_CMS_SIGNATURE = "createKaztokenCMSSignature";
	private static final String GET_PROCESS_PERCENT = "getProcessPercent";
	private static final String GET_KAZTOKEN_KEYS = "getKaztokenKeys";

	@Override
	public String process(String jsonString, String jsonAddInfo) {
		String ret;
		JSONStringer stringer = new JSONStringer();
		// The request and the extra info are parsed before the try block, so malformed JSON in
		// either leaves process as an exception rather than an error response.
		JSONObject jsonObj = new JSONObject(jsonString);
		String origin = null;
		if(jsonAddInfo != null) {
			JSONObject jsonInfoObj = new JSONObject(jsonAddInfo);
			// optString yields an empty string when the key is absent, so extra info without an
			// origin still turns on the origin check, and then no link can match it.
			origin = jsonInfoObj.optString("origin");
		}
		String jsonMethod = jsonObj.optString("method");
		try {
			if(jsonMethod.equals(CREATE_CMS_SIGNATURE)) {
				ret = processCreateCmsSignature(jsonObj, false, origin);
			} else if(jsonMethod.equals(GET_PROCESS_PERCENT)) {
				ret = processGetProcessPercent();
			} else if(jsonMethod.equals(GET_KAZTOKEN_KEYS)) {
				ret = processGetKaztokenKeys(jsonObj);
			} else if(jsonMethod.equals(CREATE_KAZTOKEN_CMS_SIGNATURE)) {
				ret = processCreateCmsSignature(jsonObj, true, origin);
			} else {
				ret = stringer
						.object()
						.key("success").value(false)
						.key("errorCode").value("method_not_defined")
						.key("message").value("Wrong method. Try '"+CREATE_CMS_SIGNATURE+"'")
						.endObject().toString();
			}
		} catch (SignException e) {
			e.printStackTrace();
			ret = stringer
					.object()
					.key("success").value(false)
					.key("errorCode").value(e.getError().name())
					.key("message").value(e.getMessage())
					.endObject().toString();
		} catch (Exception e) {
			e.printStackTrace();
			ret = stringer
					.object()
					.key("success").value(false)
					.key("errorCode").value(Errors.PROCESS_ERROR.name())
					.key("message").value(e.getMessage())
					.endObject().toString();
		}
		BundleLog.LOG.info("method res:"+ret);
		return ret;
	}

	private String processCreateCmsSignature(JSONObject jsonObj, boolean isKaztoken, String origin) throws Exception {
		JSONObject jsonArgs = jsonObj.getJSONObject("args");
		String tokenPassword = null;
		String keyPassword = null;
		String alias = null;
		String storagePath = null;
		String password = null;
		if(isKaztoken) {
			tokenPassword = jsonArgs.optString("tokenPassword");
			keyPassword = jsonArgs.optString("keyPassword");
			alias = jsonArgs.optString("alias");
		} else {
			storagePath = jsonArgs.optString("storagePath");
			password = jsonArgs.optString("password");
		}
		String signFilesLink = jsonArgs.optString("signFilesLink");
		// The link must have exactly the origin's scheme and authority. The authority includes any
		// explicit port, so a link with a port matches only an origin that spells the same port.
		// Without extra info the check is skipped.
		if(origin != null) {
			URL link = new URL(signFilesLink);
			if(!origin.equals(link.getProtocol() + "://" + link.getAuthority())) {
				throw new SignException(Errors.CONTEXT_DOWNLOAD_ERROR, "signFilesLink is not on the origin " + origin);
			}
		}
		String issuerCert = jsonArgs.optString("issuerCert");
		// Unlike the other arguments, this one defaults to null, which makes the signer leave out
		// the file-names attribute.
		String signFileNames = jsonArgs.optString("signFileNames", null);
		String signFilesSizeS = jsonArgs.optString("signFilesSize");
		// A missing or non-numeric size throws NumberFormatException, which is reported as
		// PROCESS_ERROR.
		int signFilesSize = Integer.parseInt(signFilesSizeS);

		// On the token route storagePath stays null, and that makes the signer read the key from
		// the token instead of from a key file.
		byte[] res = SignProcessor.signCMS(
		(KalkanProvider) BundleProvider.KALKANCRYPT.getProvider(),
				storagePath,
				password,
				signFilesLink,
				signFileNames,
				signFilesSize,
				issuerCert,
				tokenPassword,
				keyPassword,
				alias
		);
		String b64res = Utils.bytesToBase64(res);
		return new JSONStringer().object()
				.key("success").value(true)
				.key("body").object()
				.key("result").value(b64res)
				.endObject()
				.endObject().toString();
	}

	private String processGetKaztokenKeys(JSONObject jsonObj) throws Exception {
		JSONObject jsonArgs = jsonObj.getJSONObject("args");
		String password = jsonArgs.optString("tokenPassword");
		ArrayList<KeyInfo> keys = KaztokenProcessor.getKeysInfo((KalkanProvider) BundleProvider.KALKANCRYPT.getProvider(), password);
		return new JSONStringer().object()
				.key("success").value(true)
				.key("body").object()
				.key("result").value(keys)
				.endObject()
				.endObject().toString();
	}

	private String processGetProcessPercent() {
		int percent = SignProcessor.getProcessPercent();
		return new JSONStringer().object()
				.key("success").value(true)
				.key("body").object()
				.key("result").value(percent)
				.endObject()
				.endObject().toString();
	}

}
