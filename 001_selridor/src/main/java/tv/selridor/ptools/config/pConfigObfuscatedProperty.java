package tv.selridor.ptools.config;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.security.util.pKeystoreUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcess;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pConfigObfuscatedProperty extends pConfigProperty {

	public static final String TRACE_PREFIX = "ConfigPasswordProperty";

	public static boolean initialized = false;

	/**
	 * The four lists share indexes: entry i of i_prv and i_prv_e form one private key, and entry i
	 * of i_pub and i_pub_e form its public key.
	 */
	private static ArrayList<String> i_prv_e = new ArrayList<>();
	private static ArrayList<String> i_prv = new ArrayList<>();
	private static ArrayList<String> i_pub_e = new ArrayList<>();
	private static ArrayList<String> i_pub = new ArrayList<>();

	static {
		File i_conf = pConfigUtil.getConfFolder();
		// First pass: create the config folder, and where a seed file is missing there, copy it
		// from the config folder's parent. Each failure is logged and the loop moves on.
		for (int i=0; i<2; i++) {
			File i_file = new File(i_conf, "gms-seed-000"+i+".bin");

			try {
				pUnix.createFileFolder(i_file);
			} catch (pIOException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create folder for ", i_file.getName(), ex);
				}
			} catch (pFileNotFoundException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create folder for ", i_file.getName(), ex);
				}
			}

			File i_conf_parent = i_conf.getParentFile();
			if (!i_file.exists() && i_conf_parent != null) {
				File i_org = new File(i_conf_parent, "gms-seed-000"+i+".bin");

				if (i_org.exists()) {
					try {
						pUnix.copyFile(i_org, i_file);
					} catch (IOException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create file ", i_file.getName(), ex);
						}
					} catch (pFileNotFoundException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create file ", i_file.getName(), ex);
						}
					} catch (pIOException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create file ", i_file.getName(), ex);
						}
					}
				}
			}
		}
		// Alias under which each key pair is generated and later read back; generation and loading
		// must use the same alias and the same passwords.
		String i_a = "dcfcfce4-5986-4120-8fc7-ecbd5a108582";
		for (int i=0; i<2; i++) {
			File i_file = new File(i_conf, "gms-seed-000"+i+".bin");
			// Second pass: a seed file still missing after the copy gets a fresh 2048-bit RSA pair
			// from keytool. On Windows the command is a relative path to a bundled keytool;
			// elsewhere keytool is found on the PATH.
			if (!i_file.exists()) {
				try {
					ProcessBuilder i_builder = new ProcessBuilder(
							pRuntime.isWindows() ? "jre/1.8.0/bin/keytool" : "keytool",
									"-genkeypair",
									"-keyalg","RSA",
									"-keysize","2048",
									"-dname","OU=GMS",
									"-alias",i_a,
									"-keypass",pString.toString(5715895351419806619L),
									"-keystore",i_file.getAbsolutePath(),
									"-storepass",pString.toString(975769995709133798L));
					Process i_result = i_builder.start();
					pExternalProcess i_process = new pExternalProcess(pUseEncoding.CHARSET_UTF_8);
					i_process.setBackground(false);
					i_process.exec(i_result, true, true, 30000L);
				} catch (Throwable th) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to generate key store ", i_file.getName(), th);
					}
				}
			}
			if (i_file.exists()) {
				pFileUtil.hideFile(i_file, false);
				try {
					// A store that cannot be read is skipped silently, so the lists can end up
					// with zero, one or two entries.
					PrivateKey i_prv_key = pKeystoreUtil.getPrivateKey(i_file, pString.toString(975769995709133798L), i_a, pString.toString(5715895351419806619L));
					if (i_prv_key instanceof RSAPrivateKey) {
						// toByteArray is signed and may start with a zero byte, for example 0x00
						// followed by 256 modulus bytes. Decoding with new BigInteger(1, ...)
						// reads the bytes as positive, so that extra byte does no harm.
						i_prv.add(pDatatypeConverter.printHexBinary(((RSAPrivateKey)i_prv_key).getModulus().toByteArray()));
						i_prv_e.add(pDatatypeConverter.printHexBinary(((RSAPrivateKey)i_prv_key).getPrivateExponent().toByteArray()));
						PublicKey i_pub_key = pKeystoreUtil.getPublicKey(i_file, pString.toString(975769995709133798L), i_a);
						if (i_pub_key instanceof RSAPublicKey) {
							i_pub.add(pDatatypeConverter.printHexBinary(((RSAPublicKey)i_pub_key).getModulus().toByteArray()));
							i_pub_e.add(pDatatypeConverter.printHexBinary(((RSAPublicKey)i_pub_key).getPublicExponent().toByteArray()));
						}
						// This turns true once any private key loads, even if its public half did
						// not, so i_pub may be shorter than i_prv.
						initialized = true;
					}
				} catch (Exception e) {
					;
				}
			}
		}
	}

	public pConfigObfuscatedProperty(String p_name, String p_default) {
		super(p_name, p_default);
	}

	public pConfigObfuscatedProperty(String p_name, String p_default, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_inDocumentProperties, boolean p_cache) {
		super(p_name, p_default, p_inComponentProperties, p_inCustomProperties, p_inUserProperties, p_inDocumentProperties, p_cache);
	}

	@Override
	public String getDefaultValue() {
		// The default goes through the same decryption as stored values, so an encrypted default
		// is returned in plain text.
		return transformValue(super.getDefaultValue());
	}

	@Override
	public String transformValue(String p_value) {
		String s = p_value;
		if (s != null) {
			// A lone "#" has nothing to decode and is returned as it is.
			if (s.equals("#")) {
				return p_value;
			}
			if (s.startsWith("#")) {
				try {
					KeyFactory kf_rsa = KeyFactory.getInstance("RSA");
					int i_len = i_prv.size();
					// Each private key is tried in order. A wrong key normally fails the padding
					// check, and that error is swallowed so the next key can be tried. The first
					// key that succeeds supplies the result.
					for (int i=0; i<i_len; i++) {
						try {
							PrivateKey pvk_rsa = kf_rsa.generatePrivate(new RSAPrivateKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary(i_prv.get(i))), new BigInteger(1, pDatatypeConverter.parseHexBinary(i_prv_e.get(i)))));
							Cipher i_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
							i_cipher.init(Cipher.DECRYPT_MODE, pvk_rsa);
							return new String(i_cipher.doFinal(Base64.decode(s.substring(1))), pUseEncoding.CHARSET_UTF_8);
						} catch (Throwable th) {
							;
						}
					}
					// Null, values without '#', and values no key can decrypt all come back
					// unchanged, so callers cannot tell a failed decryption from a plain value.
					return p_value;
				} catch (Throwable th) {
					return p_value;
				}
			}
		}
		return p_value;
	}

	/**
	 * Encrypts with public key 0, which belongs to the first key store that loaded, not
	 * necessarily seed file 0000. With a 2048-bit key and PKCS#1 padding, input over 245 UTF-8
	 * bytes fails. That case, null input and an empty key list are all caught, and the input is
	 * returned unchanged.
	 */
	public static String obfuscate(String p_value) {
		String s = p_value;
		try {
			KeyFactory kf_rsa = KeyFactory.getInstance("RSA");
			PublicKey pk_rsa = kf_rsa.generatePublic(new RSAPublicKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary(i_pub.get(0))), new BigInteger(1, pDatatypeConverter.parseHexBinary(i_pub_e.get(0)))));
			Cipher i_cipher = Cipher.getInstance("RSA");
			i_cipher.init(Cipher.ENCRYPT_MODE, pk_rsa);
			return "#"+Base64.encodeBytes(i_cipher.doFinal(s.getBytes(pUseEncoding.CHARSET_UTF_8)));
		} catch (Throwable th) {
			th.printStackTrace();
			return p_value;
		}
	}

}
