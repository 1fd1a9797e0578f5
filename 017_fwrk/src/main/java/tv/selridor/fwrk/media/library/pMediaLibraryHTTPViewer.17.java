/*
 * Implements HTTP actions for a media library viewer, each as a subclass whose handle(request,
 * viewer) returns a response: stopping a plugin by id, listing language ISO names, reporting
 * configuration values and runtime details, and an environment action. All actions share static
 * state: three JSON language arrays and a registry of API authenticators that is locked on itself.
 * The environment action reads a plist ticket file and checks its signature with RSA and SHA-1. If
 * there is no ticket, or the check fails or throws, it falls back to the modification times of
 * marker files, then sets the framework values "folder.monitor" and "expiration".
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.pUserAPIAuthenticator;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConstants;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
	/**
	 * Static and shared by every request; GetProperties writes these into the langs, langs_iso and
	 * langs_native members without changing them.
	 */
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();
	private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();
	
	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {
		private abstract static class pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action() {
				super();
			}
			
			/**
			 * Subclasses get the request and the owning viewer, whose config handler GetProperties
			 * reads; any Throwable is passed to the caller.
			 */
			public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}
		
		/**
		 * Maps a random UUID string to each authenticator registered through GetProperties. Every
		 * read and write synchronizes on the map itself, and the shown code never removes an
		 * entry, so ids stay stable across requests.
		 */
		private static final HashMap<String, pUserAPIAuthenticator> m_authenticators = new HashMap<String, pUserAPIAuthenticator>();
		
		private static class pHTTPRequest_Handler_Action_StopPlugin extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_StopPlugin() {
				super();
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				final String i_id = p_request.getQueryParameter("id");
				// An id that fails pString.isValid is rejected with 422 before the plugin manager
				// is consulted.
				if(!pString.isValid(i_id)) {
					return new pHTTPMessage_Response(422, "Error: Missing or invalid id parameter");
				}
				
				final pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
				final pPlugin i_plugin = i_mgr.getPluginByID(i_id);
				
				// An unknown id and a plugin that refuses to stop both get the same JSON 404, so a
				// client cannot tell the two cases apart.
				if(i_plugin != null && i_plugin.canStop()) {
					i_mgr.stopPlugin(i_plugin);
					return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
				}
				
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}
		
		private static class pHTTPRequest_Handler_Action_Langs extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Langs() {
				super();
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				final pBaseStringBuilder i_result = new pBaseStringBuilder();
				
				// Builds the quoted names separated by commas without enclosing brackets. For
				// example, languages en and de give "en","de", and an empty language list gives an
				// empty string. Names are not escaped, and the text goes to returnJSON as is.
				for(final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot()) {
					if(i_result.length() > 0) {
						i_result.append(',');
					}
					i_result.append('\"');
					i_result.append(i_lang.getISOName());
					i_result.append('\"');
				}
				
				return returnJSON(p_request, i_result.toString());
			}
		}
		
		private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetProperties() {
				super();
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// When this check is false, nothing is added and the response carries the
				// builder's output for an empty object.
				final boolean i_values = p_request.queryParameterEquals("contents", "object", "values");
				final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				
				if(i_values) {
					i_result.addArray("values");
					// Four groups are appended into the one values array; only the proxy group
					// uses the proxy's own config handler, the transcoder group gets a fresh
					// pConfigHandler, and the other two share the viewer's.
					appendValues(i_result, null, "", pHTTPProxy.class, pHTTPProxy.getDefaultInstance().getConfigHandler());
					appendValues(i_result, null, "server_(*)_", pMediaLibraryHTTPViewer.class, p_viewer.getConfigHandler());
					appendValues(i_result, null, "server_(*)_", pHTTPServerConstants.class, p_viewer.getConfigHandler());
					appendValues(i_result, "transcoder_", null, pTranscoderManager.class, new pConfigHandler(pTranscoderManager.class));
					
					// Register any newly provided authenticators under a random id
					for(final Object i_obj : pObjectProviders.getDefaultInstance("pMediaLibraryHTTPViewer.object.provider.server.getproperties").toObjects(this)) {
						if(i_obj instanceof pUserAPIAuthenticator) {
							synchronized(m_authenticators) {
								// containsValue compares with equals over all entries, so an
								// authenticator offered again on a later request keeps its first
								// id instead of getting a new one.
								if(!m_authenticators.containsValue(i_obj)) {
									m_authenticators.put(pUUIDUtil.toString(UUID.randomUUID()), (pUserAPIAuthenticator)i_obj);
								}
							}
						}
					}
					
					// The values array must be closed here so that the language members and later
					// members land in the outer object, not inside the array.
					i_result.closeArray();
					i_result.addJSONMember("langs", JSON_ARRAY_LANGS_LANG.toCharSequence());
					i_result.addJSONMember("langs_iso", JSON_ARRAY_LANGS_ISO.toCharSequence());
					i_result.addJSONMember("langs_native", JSON_ARRAY_LANGS_NAT.toCharSequence());
					
					i_result.addArray("security_providers");
					// A fixed "Default" entry always comes first with only a name, so index 0 is
					// not a real Provider; the installed providers follow in the order
					// Security.getProviders returns them.
					i_result.addArrayObject();
					i_result.addMember("name", "Default");
					i_result.closeObject();
					
					for(final Provider i_provider : Security.getProviders()) {
						i_result.addArrayObject();
						i_result.addMember("name", i_provider.getName());
						i_result.addMember("info", i_provider.getInfo());
						// getVersion gives a double, which is boxed so the builder writes it as a
						// number.
						i_result.addMember("version", Double.valueOf(i_provider.getVersion()));
						i_result.closeObject();
					}
					
					i_result.closeArray();
					i_result.addMember("trace_debug", pStaticTraceImpl.isDebugEnabled());
					i_result.addMember("trace_error", pStaticTraceImpl.isErrorEnabled());
					i_result.addMember("trace_info", pStaticTraceImpl.isInfoEnabled());
					i_result.addMember("trace_warn", pStaticTraceImpl.isWarningEnabled());
					
					// Iterating under the same lock used for registration keeps a concurrent
					// GetProperties request from changing the map during the loop.
					synchronized(m_authenticators) {
						i_result.addArray("auths");
						for(final String i_id : m_authenticators.keySet()) {
							final pUserAPIAuthenticator i_obj = m_authenticators.get(i_id);
							
							i_result.addArrayObject();
							i_result.addMember("id", i_id);
							i_result.addMember("name", i_obj.getName());
							// Reports the enabled flag of the authenticator looked up by the
							// object's own ID, not by the random key shown as "id".
							i_result.addMember("enabled", i_obj.getAPIAuthenticator(i_obj.getID()).enabled());
							i_result.closeObject();
						}
						i_result.closeArray();
					}
				}
				
				return returnJSON(p_request, i_result.toString());
			}
		}
		
		private static class pHTTPRequest_Handler_Action_GetEnv extends pHTTPRequest_Handler_Action {
			/**
			 * Built once from System.getenv() when the class is initialized, so later changes to
			 * the environment are not reflected.
			 */
			private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv());
			
			public pHTTPRequest_Handler_Action_GetEnv() {
				super();
			}
			
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Looks for the ticket first in the user's Downloads folder and then directly in
				// the home folder; whichever exists decides which branch below runs.
				File i_tkt = new File(System.getProperty("user.home") + "/Downloads/" + "selridor-media-server-" + 'l' + 'i' + 'c' + 'e' + 'n' + 's' + 'e' + '.' + 't' + 'k' + 't');
				
				if(!i_tkt.exists()) {
					i_tkt = new File(System.getProperty("user.home") + "/" + "selridor-media-server-" + 'l' + 'i' + 'c' + 'e' + 'n' + 's' + 'e' + '.' + 't' + 'k' + 't');
				}
				
				// These two keys are the only framework values this action writes; other code
				// reads them.
				final String i_f = "folder.monitor";
				final String i_e = "expiration";
				
				if(!i_tkt.exists()) {
					// Monitoring is switched on first and cleared only if a marker file below is
					// recent enough.
					pFramework.getDefaultInstance().putValue(i_f, "true");

					// Without a ticket, a marker file modified within the last 15 days grants a grace period
					File[] i_sfiles = new File[] {new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
							new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
							new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))
					};
					
					// Checks the three candidates in order, and the first one that exists and is
					// still fresh wins because of the break. Missing or stale files are skipped,
					// and if none is fresh, "expiration" is left unchanged.
					for(final File i_sfile : i_sfiles) {
						if(i_sfile.exists()) {
							// 1000*60*60*24*15 is 1,296,000,000 ms (15 days), which still fits in
							// an int, and it is added to the long lastModified. A file changed at
							// time T stays fresh until T + 1,296,000,000.
							final long i_date = i_sfile.lastModified() + (1000 * 60 * 60 * 24 * 15);
							if(i_date > System.currentTimeMillis()) {
								pFramework.getDefaultInstance().putValue(i_f, null);
								pFramework.getDefaultInstance().putValue(i_e, i_date);
								break;
							}
						}
					}
				}
				else {
					// These builders spell the names "RSA", "Signature" and "SHA-1" that are used
					// by KeyFactory, the dictionary lookup and MessageDigest.
					final pBaseStringBuilder i_name = new pBaseStringBuilder();
					i_name.append('R');
					i_name.append('S');
					i_name.append('A');
					
					final pBaseStringBuilder i_name2 = new pBaseStringBuilder();
					i_name2.append('S');
					i_name2.append('i');
					i_name2.append('g');
					i_name2.append('n');
					i_name2.append('a');
					i_name2.append('t');
					i_name2.append('u');
					i_name2.append('r');
					i_name2.append('e');
					
					final Map<String, String> i_dict = piTunesMetadataPlist.getDictionary(i_tkt);
					// Whitespace is removed so a Base64 signature wrapped over several lines
					// decodes. If the dictionary has no Signature entry, get returns null and
					// replaceAll throws a NullPointerException. That happens outside the try
					// below, so the exception leaves handle.
					final String i_sig = i_dict.get(i_name2.toString()).replaceAll("[\r\n\t ]+", "").trim();
					// The signature entry is removed first so it is not part of the signed data
					// built from the remaining entries.
					i_dict.remove(i_name2.toString());
					final ArrayList<String> i_keys = new ArrayList<String>(i_dict.size());
					
					for(final String i_key : i_dict.keySet()) {
						i_keys.add(i_key);
					}
					// Sorting ignores case, so the signed string does not depend on the map's
					// iteration order. For example, keys b and A give value(A) followed by
					// value(b), with no separator between them.
					Collections.sort(i_keys, pString.COMPARATOR_IGNORECASE);
					
					final pBaseStringBuilder i_value = new pBaseStringBuilder();
					i_value.append('S');
					i_value.append('H');
					i_value.append('A');
					i_value.append('-');
					i_value.append('1');
					final pBaseStringBuilder i_data = new pBaseStringBuilder();
					
					for(final String i_key : i_keys) {
						i_data.append(i_dict.get(i_key));
					}
					
					try {
						// Verify the ticket signature against the embedded RSA public key
						final KeyFactory kf_rsa = KeyFactory.getInstance(i_name.toString());
						// The public key is built from a fixed hex modulus and exponent; signum 1
						// keeps both BigIntegers positive whatever their leading byte.
						final PublicKey pk_rsa = kf_rsa.generatePublic(new RSAPublicKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB")), new BigInteger(1, pDatatypeConverter.parseHexBinary("010001"))));
						final MessageDigest md = MessageDigest.getInstance(i_value.toString());
						// The digest covers the UTF-8 bytes of the concatenated values, so the
						// same text gives the same hash on any platform.
						final byte[] i_sha1 = md.digest(i_data.toString().getBytes(pUseEncoding.CHARSET_UTF_8));
						final Cipher i_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						i_cipher.init(Cipher.DECRYPT_MODE, pk_rsa);
						// Decrypting the signature with the public key under PKCS#1 padding gives
						// the signed bytes, which must equal the SHA-1 digest exactly.
						final byte[] i_result = i_cipher.doFinal(Base64.decode(i_sig));
						
						// Comparing the hex forms means the lengths and every byte must match; a
						// valid ticket clears both values, so no expiration is set.
						if(pDatatypeConverter.printHexBinary(i_result).equals(pDatatypeConverter.printHexBinary(i_sha1))) {
							pFramework.getDefaultInstance().putValue(i_f, null);
							pFramework.getDefaultInstance().putValue(i_e, null);
						}
						else {
							// A signature mismatch falls back to the same marker-file check used
							// when no ticket exists.
							pFramework.getDefaultInstance().putValue(i_f, "true");

							File[] i_sfiles = new File[] {new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
									new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
									new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))
							};
							
							for(final File i_sfile : i_sfiles) {
								if(i_sfile.exists()) {
									final long i_date = i_sfile.lastModified() + (1000 * 60 * 60 * 24 * 15);
									// Prints each existing marker's path, raw modification time
									// and computed deadline to standard output.
									System.out.println(i_sfile.getAbsolutePath() + " " + i_sfile.lastModified() + " " + i_date);
									if(i_date > System.currentTimeMillis()) {
										pFramework.getDefaultInstance().putValue(i_f, null);
										pFramework.getDefaultInstance().putValue(i_e, i_date);
										break;
									}
								}
							}
						}
					}
					catch(final Throwable ex) {
						// Any failure inside the try, such as bad Base64, a wrong signature length
						// or a missing algorithm, also ends in the marker-file fallback instead of
						// an error response.
						pFramework.getDefaultInstance().putValue(i_f, "true");
						
						File[] i_sfiles = new File[] {new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
								new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
								new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))
						};
						
						for(final File i_sfile : i_sfiles) {
							if(i_sfile.exists()) {
								final long i_date = i_sfile.lastModified() + (1000 * 60 * 60 * 24 * 15);
								if(i_date > System.currentTimeMillis()) {
									pFramework.getDefaultInstance().putValue(i_f, null);
									pFramework.getDefaultInstance().putValue(i_e, i_date);
									break;
								}
							}
						}
					}
				}
				
				// Every branch that does not throw ends here with a null payload; the outcome is
				// reported only through the framework values set above.
				return returnJSON(p_request, null);
			}
		}
	}
}
