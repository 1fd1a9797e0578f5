/*
 * Decides on each lookup whether folder monitoring is restricted by checking a signed receipt
 * plist, then hands the lookup to the ordinary cache. get looks for the receipt in the user's
 * Downloads folder, then in the home folder. If there is no receipt, the signature does not match,
 * or anything throws during the check, it sets "folder.monitor" to "true". That restriction is
 * lifted again if one of three marker files was modified less than 15 days ago, and that deadline
 * is stored as "expiration". A matching signature clears both values. The state lives in the
 * framework's default instance, where other code can read those keys.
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
import java.util.Map;

import javax.crypto.Cipher;

import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * get repeats the whole check on every call, before the lookup. It is synchronized, so two lookups
 * through this cache never interleave their writes to the two framework values.
 */
class pMediaLibrary$10 extends pObjectCache
{
	pMediaLibrary$10(String p_name,String p_description)
	{
		super(p_name,p_description);
	}

	public synchronized Object get(Object p_key,Object[] p_obsolete_recipient)
	{
		// This location is tried first; if it is absent, the same name directly under the home
		// folder is used instead.
		File receipt=new File(System.getProperty("user.home")+"/Downloads/"+"selridor-media-server-"+'l'+'i'+'c'+'e'+'n'+'s'+'e'+'.'+'t'+'k'+'t');

		if (!receipt.exists())
			receipt=new File(System.getProperty("user.home")+'/'+"selridor-media-server-"+'l'+'i'+'c'+'e'+'n'+'s'+'e'+'.'+'t'+'k'+'t');

		// These are keys into the framework's shared values. "true" under folder.monitor means
		// restricted mode, and null clears it.
		final String monitor_folders="folder.monitor";
		final String expiration="expiration";

		if (!receipt.exists())
		{
			// No licence file: restricted mode unless a trial marker file is still recent enough
			pFramework.getDefaultInstance().putValue(monitor_folders,"true");

			// The three candidate marker paths are built from environment variables and the
			// configuration folder. The first existing file that is recent enough decides the
			// outcome.
			for(File file : new File[]{ new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A=="))+pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==") ), new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==") )+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),new File(pConfigUtil.getConfFolder(),pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) })
			{
				if (file.exists())
				{
					// The deadline is the modification time plus 15 days in milliseconds
					// (15*24*60*60*1000 = 1,296,000,000). The L suffix keeps the product in long
					// arithmetic. A file modified at time T grants access while the current time
					// is below T+1,296,000,000.
					long date=file.lastModified()+15L*24*60*60*1000;

					if (date>System.currentTimeMillis())
					{
						pFramework.getDefaultInstance().putValue(monitor_folders,null);
						pFramework.getDefaultInstance().putValue(expiration,date);
						// Stopping at the first match means a later marker can never overwrite the
						// expiration already stored.
						break;
					}
				}
			}
		}
		else
		{
			final String the_RSA=new StringBuilder("R").append("S").append("A").toString();
			final String the_Signature=new StringBuilder("S").append("i").append("g").append("n").append("a").append("t").append("u").append("r").append("e").toString();

			Map<String,String> dict=piTunesMetadataPlist.getDictionary(receipt);

			// The Signature entry is Base64 text; whitespace is stripped so that wrapped lines
			// still decode. If the entry is missing, this line throws before the try below, so the
			// exception leaves get uncaught.
			String signature=dict.get(the_Signature).replaceAll("[\r\n\t ]+","").trim();
			// Removed so that the signature itself is not part of the signed data.
			dict.remove(the_Signature);

			ArrayList<String> keys=new ArrayList<String>(dict.size());

			for(String key : dict.keySet())
				keys.add(key);

			// The signed data is the concatenation of all values, ordered by key ignoring case
			Collections.sort(keys,new pMediaLibrary$10$1(this));

			final String the_SHA1=new StringBuilder("S").append("H").append("A").append("-").append("1").toString();

			pBaseStringBuilder data=new pBaseStringBuilder();

			// Values are appended with no separators, in case-insensitive key order. For example,
			// keys "b" and "A" contribute A's value and then b's.
			for(String key : keys)
				data.append(dict.get(key));

			try
			{
				KeyFactory keyFactory=KeyFactory.getInstance(the_RSA);

				// Signum 1 makes both the modulus and the exponent positive, whatever their
				// leading bytes.
				RSAPublicKeySpec keySpec=new RSAPublicKeySpec(new BigInteger(1,pDatatypeConverter.parseHexBinary("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB")),new BigInteger(1,pDatatypeConverter.parseHexBinary("010001")));
				PublicKey publicKey=keyFactory.generatePublic(keySpec);

				MessageDigest md=MessageDigest.getInstance(the_SHA1);
				// The digest covers the UTF-8 bytes of the concatenated values only; keys do not
				// contribute.
				byte[] sha1=md.digest(data.getBytes(pUseEncoding.CHARSET_UTF_8));

				Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
				// Decrypting with the public key under PKCS#1 padding recovers the bytes the
				// signer encrypted. These are compared directly with the SHA-1 digest, so they
				// must be the bare 20-byte digest.
				cipher.init(Cipher.DECRYPT_MODE, publicKey);

				byte[] decrypted=cipher.doFinal(Base64.decode(signature));

				// The hex forms match only when length and every byte agree.
				if (pDatatypeConverter.printHexBinary(decrypted).equals(pDatatypeConverter.printHexBinary(sha1)))
				{
					// Valid signature: no restriction and no expiration.
					pFramework.getDefaultInstance().putValue(monitor_folders,null);
					pFramework.getDefaultInstance().putValue(expiration,null);
				}
				else
				{
					// Same fallback as the path with no receipt: restrict first, then look for a
					// recent marker.
					pFramework.getDefaultInstance().putValue(monitor_folders,"true");

					for(File file : new File[]{ new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A=="))+pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==") ), new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==") )+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),new File(pConfigUtil.getConfFolder(),pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) })
					{
						if (file.exists())
						{
							long date=file.lastModified()+15L*24*60*60*1000;

							// This branch alone prints each existing marker's path, modification
							// time and deadline to standard output on every check.
							System.out.println(file.getAbsolutePath()+" "+file.lastModified()+" "+date);

							if (date>System.currentTimeMillis())
							{
								pFramework.getDefaultInstance().putValue(monitor_folders,null);
								pFramework.getDefaultInstance().putValue(expiration,date);
								break;
							}
						}
					}
				}
			}
			catch(Throwable ex)
			{
				// Any Throwable gets the same marker fallback, including bad Base64, a missing
				// algorithm or a cipher failure.
				pFramework.getDefaultInstance().putValue(monitor_folders,"true");

				for(File file : new File[]{ new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A=="))+pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==") ), new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==") )+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")+pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),new File(pConfigUtil.getConfFolder(),pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) })
				{
					if (file.exists())
					{
						long date=file.lastModified()+15L*24*60*60*1000;

						if (date>System.currentTimeMillis())
						{
							pFramework.getDefaultInstance().putValue(monitor_folders,null);
							pFramework.getDefaultInstance().putValue(expiration,date);
							break;
						}
					}
				}
			}
		}

		// The framework values are already updated when the normal cache lookup runs; that
		// lookup's result does not depend on the check.
		return(super.get(p_key,p_obsolete_recipient));
	}
}
