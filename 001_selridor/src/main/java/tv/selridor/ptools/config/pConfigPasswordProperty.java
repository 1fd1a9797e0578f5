/*
 * Configuration string property for passwords that are checked rather than read back. mangle turns
 * a plain password into '#' plus the Base64 of a key store file protected by that password.
 * matches checks a candidate by trying to open such a key store with it, and falls back to plain
 * equality when the stored value has no '#'.
 */
package tv.selridor.ptools.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pThrowableUtil;
import tv.selridor.ptools.security.util.pKeystoreUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.Base64;

public class pConfigPasswordProperty extends pConfigProperty {

	public static final String TRACE_PREFIX = "ConfigPasswordProperty";

	public pConfigPasswordProperty(String p_name, String p_default) {
		super(p_name, p_default);
	}

	public pConfigPasswordProperty(String p_name, String p_default, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_inDocumentProperties, boolean p_cache) {
		super(p_name, p_default, p_inComponentProperties, p_inCustomProperties, p_inUserProperties, p_inDocumentProperties, p_cache);
	}

	/**
	 * Returns false when pString.isValid rejects the stored value, so a candidate never matches a
	 * stored value it rejects.
	 */
	public static boolean matches(String p_value_config, String p_value) {
		if (pString.isValid(p_value_config)) {
			if (p_value_config.charAt(0)=='#') {
				KeyStore ks = null;
				try {
					ks = KeyStore.getInstance(KeyStore.getDefaultType());
				} catch (KeyStoreException ex) {
					pThrowableUtil.trace(TRACE_PREFIX, "Failed to match password", ex);
					return false;
				}
				ByteArrayInputStream fis = null;
				try {
					// The stored bytes are loaded as KeyStore.getDefaultType(), so a mangled value
					// only matches if pKeystoreUtil wrote a store of that type.
					fis = new ByteArrayInputStream(Base64.decode(p_value_config.substring(1)));
					try {
						// The "012345" prefix must match the one in mangle. A wrong password makes
						// load fail its integrity check with an IOException, which leads to false.
						// A null candidate is concatenated as "012345null".
						ks.load(fis, ("012345"+p_value).toCharArray());
						return true;
					} catch (NoSuchAlgorithmException ex) {
						pThrowableUtil.trace(TRACE_PREFIX, "Failed to match password", ex);
					} catch (CertificateException ex) {
						pThrowableUtil.trace(TRACE_PREFIX, "Failed to match password", ex);
					} catch (IOException ex) {
						pThrowableUtil.trace(TRACE_PREFIX, "Failed to match password", ex);
					}
				} finally {
					pCloseableUtil.close(fis, KeyStore.getDefaultType() + " key store data");
				}
				return false;
			}
			// Without the '#' marker the stored value is taken as plain text and compared exactly,
			// case included.
			return p_value_config.equals(p_value);
		}
		return false;
	}

	public static String mangle(String p_value) throws Exception {
		// The resulting string is what matches expects: '#' followed by the whole key store file
		// in Base64.
		File i_file = pKeystoreUtil.createTempKeystoreFile(null, null, null, "012345"+p_value);
		return "#"+Base64.encodeBytes(pUnix.readFile(i_file));
	}

}
