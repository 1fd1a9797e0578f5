package tv.selridor.ptools.security.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Reads keys from key store files and writes key stores to temporary files.
 */
public class pKeystoreUtil {

	private static KeyStore load(File p_file, String p_storepass) throws GeneralSecurityException, IOException {
		// recognises the type (JKS or PKCS12) from the content
		return KeyStore.getInstance(p_file, p_storepass == null ? null : p_storepass.toCharArray());
	}

	/**
	 * @return The private key stored under the alias, or null if there is none.
	 */
	public static PrivateKey getPrivateKey(File p_file, String p_storepass, String p_alias, String p_keypass) throws GeneralSecurityException, IOException {
		Key i_key = load(p_file, p_storepass).getKey(p_alias, p_keypass == null ? null : p_keypass.toCharArray());
		return i_key instanceof PrivateKey ? (PrivateKey)i_key : null;
	}

	/**
	 * @return The public key of the certificate stored under the alias, or null if there is none.
	 */
	public static PublicKey getPublicKey(File p_file, String p_storepass, String p_alias) throws GeneralSecurityException, IOException {
		Certificate i_cert = load(p_file, p_storepass).getCertificate(p_alias);
		return i_cert == null ? null : i_cert.getPublicKey();
	}

	/**
	 * Writes a key store of the default type to a new temporary file (deleted on exit), protected
	 * by p_storepass. With an alias, the key (and its certificate chain, if the key is private) is
	 * stored under it, protected by the same password.
	 *
	 * @return The file.
	 */
	public static File createTempKeystoreFile(String p_alias, Key p_key, Certificate[] p_chain, String p_storepass) throws GeneralSecurityException, IOException {
		char[] i_pass = p_storepass.toCharArray();
		KeyStore i_ks = KeyStore.getInstance(KeyStore.getDefaultType());
		i_ks.load(null, i_pass);
		if (p_alias != null && p_key != null) i_ks.setKeyEntry(p_alias, p_key, i_pass, p_chain);
		File i_file = File.createTempFile("keystore", ".tmp");
		i_file.deleteOnExit();
		try (OutputStream i_os = new FileOutputStream(i_file)) {
			i_ks.store(i_os, i_pass);
		}
		return i_file;
	}

}
