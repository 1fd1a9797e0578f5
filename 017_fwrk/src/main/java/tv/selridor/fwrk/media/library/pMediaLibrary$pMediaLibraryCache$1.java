/*
 * Object cache whose lookup first works out a licence state, writes it into the default framework
 * instance, and only then returns the base cache's result. A ticket file is looked for in the
 * user's Downloads folder, then in the home folder. With no ticket, a signature that does not
 * match, or any error while checking, folder.monitor is set to "true" unless a listed marker file
 * is under 15 days old, which clears it and stores the window's end as expiration. A ticket whose
 * signature matches clears both values.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

class pMediaLibrary$pMediaLibraryCache$1
extends pObjectCache {

	final pMediaLibrary.pMediaLibraryCache cache;

	pMediaLibrary$pMediaLibraryCache$1(	final pMediaLibrary.pMediaLibraryCache cache,
										final String p_prefix,
										final String p_suffix) {

		this.cache = cache;
		super(p_prefix, p_suffix);
	}

	/**
	 * The whole check runs again on every call, under this object's lock, so concurrent lookups
	 * wait for each other; the key and recipient are only passed through to the base get.
	 */
	@Override
	public synchronized Object get(final Object p_key, final Object[] p_obsolete_recipient) {

		File i_tkt = new File(pConfigUtil.SYSTEM_USER_HOME + "/Downloads/" + "selridor-media-server-" + 'l' + 'i' + 'c' + 'e' + 'n' + 's' + 'e' + '.' + 't' + 'k' + 't');

		// The home-folder path is tried only when the Downloads copy is absent; the next existence
		// check then picks the marker-file path or the signature path.
		if (!i_tkt.exists()) {

			i_tkt = new File(pConfigUtil.SYSTEM_USER_HOME + '/' + "selridor-media-server-" + 'l' + 'i' + 'c' + 'e' + 'n' + 's' + 'e' + '.' + 't' + 'k' + 't');
		}

		// folder.monitor is "true" when unlicensed and null when licensed or inside the marker
		// window; expiration is either null or the window's end in milliseconds.
		final String i_f = "folder.monitor";
		final String i_e = "expiration";

		if (!i_tkt.exists()) {

			// Set first so that only a recent marker file below can clear it; when no file
			// qualifies it stays "true".
			pFramework.getDefaultInstance().putValue(i_f, "true");
			final File[] i_sfiles = new File[] {
				new File(	(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) +
									pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
				new File(	(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) +
									pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") +
									pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") +
									pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
				new File(	pConfigUtil.getConfFolder(),
							pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==") ),
			};

			// Files are tried in order and the loop stops at the first one still inside its
			// window; files that are missing or too old are passed over.
			for(final File i_sfile : i_sfiles) {

				if (i_sfile.exists()) {

					// 15 days after the marker file was last modified
					final long i_date = i_sfile.lastModified() + (1000*60*60*24*3*5);

					// The product is 1,296,000,000 ms, which still fits in an int before being
					// added to the long; a file modified at time T qualifies while the current
					// time is below T + 1,296,000,000.
					if (i_date > System.currentTimeMillis()) {

						pFramework.getDefaultInstance().putValue(i_f, null);
						// Stores the window's end, not the file's modification time.
						pFramework.getDefaultInstance().putValue(i_e, i_date);
						break;
					}
				}
			}
		}
		else {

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

			// The ticket is read as a plist dictionary; its Signature entry, with all whitespace
			// removed, is checked against the remaining entries.
			final Map<String, String> i_dict = piTunesMetadataPlist.getDictionary(i_tkt);
			final String i_sig = i_dict.get(i_name2.toString()).replaceAll("[\r\n\t ]+", "").trim();

			// Removing the signature before collecting keys keeps it out of the digested data.
			i_dict.remove(i_name2.toString());
			final List<String> i_keys = new ArrayList<String>(i_dict.size());

			for(final String i_key : i_dict.keySet())
				i_keys.add(i_key);

			// Case-insensitive sorting makes the digest independent of map order; for keys Name,
			// email and Expires the values are joined in the order email, Expires, Name.
			Collections.sort(i_keys, pString.COMPARATOR_IGNORECASE);

			final pBaseStringBuilder i_value = new pBaseStringBuilder();
			i_value.append('S');
			i_value.append('H');
			i_value.append('A');
			i_value.append('-');
			i_value.append('1');
			final pBaseStringBuilder i_data = new pBaseStringBuilder();

			// Only values are joined, with no keys or separators between them.
			for(final String i_key : i_keys)
				i_data.append(i_dict.get(i_key));

			try {

				final KeyFactory kf_rsa = KeyFactory.getInstance(i_name.toString());
				// The public key is built from a fixed modulus and exponent, both parsed from hex
				// and read as positive big integers.
				final PublicKey pk_rsa = kf_rsa.generatePublic(new RSAPublicKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB")), new BigInteger(1, pDatatypeConverter.parseHexBinary("010001"))));

				final MessageDigest md = MessageDigest.getInstance(i_value.toString());
				// The digest covers the UTF-8 bytes of the joined values.
				final byte i_sha1[] = md.digest(i_data.getBytes(pUseEncoding.CHARSET_UTF_8));
				final Cipher i_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

				// Decrypting with the public key undoes the PKCS#1 padding, so a valid ticket must
				// hold the raw SHA-1 digest encrypted with the matching private key.
				i_cipher.init(Cipher.DECRYPT_MODE, pk_rsa);

				// the decrypted signature must equal the digest of the ticket values
				final byte i_result2[] = i_cipher.doFinal(Base64.decode(i_sig));
				// Comparing the hex forms compares the bytes; a different length also gives false.
				boolean i_set = pDatatypeConverter.printHexBinary(i_result2).equals(pDatatypeConverter.printHexBinary(i_sha1));

				// A match clears both values, so no expiry is kept from an earlier call.
				if (i_set) {

					pFramework.getDefaultInstance().putValue(i_f, null);
					pFramework.getDefaultInstance().putValue(i_e, null);
				}
				else {

					// When the signature does not match, the same marker-file fallback as for a
					// missing ticket applies.
					pFramework.getDefaultInstance().putValue(i_f, "true");
					final File[] i_sfiles = new File[] {
						new File(	(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) +
										pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
						new File(	(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) +
										pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") +
										pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") +
										pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
						new File(	pConfigUtil.getConfFolder(),
									pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==") ),
					};

					for(final File i_sfile : i_sfiles) {

						if (i_sfile.exists()) {

							final long i_date = i_sfile.lastModified() + (1000*60*60*24*3*5);

							if (i_date > System.currentTimeMillis()) {

								pFramework.getDefaultInstance().putValue(i_f, null);
								pFramework.getDefaultInstance().putValue(i_e, i_date);
								break;
							}
						}
					}
				}
			}
			catch(final Throwable t) {

				// Any Throwable from decoding, key building, hashing or decryption ends up here
				// and takes the same fallback as a signature that does not match.
				pFramework.getDefaultInstance().putValue(i_f, "true");

				final File[] i_sfiles = new File[] {
					new File(	(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) +
									pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
					new File(	(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) +
									pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") +
									pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") +
									pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
					new File(	pConfigUtil.getConfFolder(),
								pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==") ),
				};

				for(final File i_sfile : i_sfiles) {

					if (i_sfile.exists()) {

						final long i_date = i_sfile.lastModified() + (1000*60*60*24*3*5);

						if (i_date > System.currentTimeMillis()) {

							pFramework.getDefaultInstance().putValue(i_f, null);
							pFramework.getDefaultInstance().putValue(i_e, i_date);
							break;
						}
					}
				}
			}
		}

		// The lookup result does not depend on the check; only the framework values change.
		return super.get(p_key, p_obsolete_recipient);
	}
}
