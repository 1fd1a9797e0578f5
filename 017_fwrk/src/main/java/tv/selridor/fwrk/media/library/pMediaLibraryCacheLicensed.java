/*
 * Wraps the object cache so every lookup first re-evaluates a license state and publishes it as
 * two framework values, "folder.monitor" and "expiration", before delegating to the parent cache.
 * It looks for a license ticket file in the user's Downloads folder, then in the home folder. With
 * a ticket, it checks an RSA signature over the ticket's plist values and, on a match, clears both
 * values. With no ticket, a mismatch or an error during verification, it sets "folder.monitor" to
 * "true" and falls back to a 15-day trial window measured from the modification time of marker
 * files.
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

class pMediaLibraryCacheLicensed extends pObjectCache
{
	final pMediaLibrary.pMediaLibraryCache mCache;
	/**
	 * Passes the folder and ID to the parent cache and keeps the library cache reference.
	 */
	pMediaLibraryCacheLicensed(final pMediaLibrary.pMediaLibraryCache pCache, final String pCacheFolder, final String pCacheID)
	{
		super(pCacheFolder, pCacheID);
		mCache = pCache;
	}
	@Override
	public synchronized Object get(final Object pObject, final Object[] pObjectValue)
	{
		File tLicenseFolder = new File(System.getProperty("user.home") + "/Downloads/" + "selridor-media-server" + "-license" + ".tkt");
		// The Downloads location takes priority; the home folder is only consulted when no ticket
		// exists there.
		if (!tLicenseFolder.exists())
			tLicenseFolder = new File(System.getProperty("user.home") + "/" + "selridor-media-server" + "-license" + ".tkt");
		final String pPropFolderMonitor = "folder.monitor";
		final String pPropExpireDate = "expiration";
		if (!tLicenseFolder.exists())
		{
			// The flag is set before the marker scan so that it stays "true" unless a marker still
			// inside its window clears it.
			pFramework.getDefaultInstance().putValue(pPropFolderMonitor, "true");
			// Three candidate marker files: two are built from environment variables plus fixed
			// suffixes, one sits in the configuration folder; all names come from transformValue.
			final File[] tDataFolders = {
					new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
					new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
					new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")),
			};
			// Checked in array order; a missing or stale marker is skipped, and the first one
			// still inside its window ends the scan.
			for (final File tKTTFile : tDataFolders)
			{
				if (tKTTFile.exists())
				{
					// 1296000000 ms is 15 × 86,400,000 ms; for example, a marker last modified at
					// time T keeps the trial active until T plus 15 days.
					final long tExpDate = tKTTFile.lastModified() + 1296000000L; // 15 days
					if (tExpDate > System.currentTimeMillis())
					{
						pFramework.getDefaultInstance().putValue(pPropFolderMonitor, null);
						// Stores the absolute expiry instant in epoch milliseconds for readers of
						// the framework values.
						pFramework.getDefaultInstance().putValue(pPropExpireDate, tExpDate);
						break;
					}
				}
			}
		}
		else
		{
			// Assembles the key algorithm name "RSA" for the KeyFactory below.
			final pBaseStringBuilder pPlistSignatureAlgorithm = new pBaseStringBuilder();
			pPlistSignatureAlgorithm.append('R');pPlistSignatureAlgorithm.append('S');pPlistSignatureAlgorithm.append('A');
			final pBaseStringBuilder pPlistSignature = new pBaseStringBuilder();
			pPlistSignature.append('S');pPlistSignature.append('i');pPlistSignature.append('g');pPlistSignature.append('n');pPlistSignature.append('a');pPlistSignature.append('t');pPlistSignature.append('u');pPlistSignature.append('r');pPlistSignature.append('e');
			final Map<String, String> tPList = piTunesMetadataPlist.getDictionary(tLicenseFolder);
			// Whitespace and line breaks are stripped so the Base64 decoder sees one continuous
			// string.
			final String pSignature = tPList.get(pPlistSignature.toString()).replaceAll("[\r\n\t ]+", "").trim();
			// The signature entry is removed so that it is not part of the signed data.
			tPList.remove(pPlistSignature.toString());
			final List<String> tKeyList = new ArrayList<String>(tPList.size());
			for (final String tKey : tPList.keySet())
				tKeyList.add(tKey);
			// Sorting keys case-insensitively gives a fixed order independent of map iteration;
			// for keys "expires" and "Name", "expires" comes first because e precedes n.
			Collections.sort(tKeyList, pString.COMPARATOR_IGNORECASE);
			final pBaseStringBuilder pPlistMessageDigestAlgorithm = new pBaseStringBuilder();
			pPlistMessageDigestAlgorithm.append('S');pPlistMessageDigestAlgorithm.append('H');pPlistMessageDigestAlgorithm.append('A');pPlistMessageDigestAlgorithm.append('-');pPlistMessageDigestAlgorithm.append('1');
			final pBaseStringBuilder pData = new pBaseStringBuilder();
			// Only the values are concatenated, with no keys or separators, so the signed message
			// is the plain joined values.
			for (final String tKey : tKeyList)
				pData.append(tPList.get(tKey));
			try
			{
				final KeyFactory tKeyFactory = KeyFactory.getInstance(pPlistSignatureAlgorithm.toString());
				// The public key is built from a fixed modulus and the exponent 65537; the leading
				// 1 argument to BigInteger forces the bytes to be read as a positive number.
				final PublicKey tPublicKey = tKeyFactory.generatePublic(
						new RSAPublicKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB")),
								new BigInteger(1, pDatatypeConverter.parseHexBinary("010001"))));
				final MessageDigest tMessageDigest = MessageDigest.getInstance(pPlistMessageDigestAlgorithm.toString());
				// Hashes the joined values as UTF-8 bytes with SHA-1, giving a 20-byte expected
				// digest.
				final byte[] tHashExpected = tMessageDigest.digest(pData.getBytes(pUseEncoding.CHARSET_UTF_8));
				final Cipher tVerifyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				tVerifyCipher.init(Cipher.DECRYPT_MODE, tPublicKey);
				// Decrypting the Base64-decoded signature with the public key under PKCS#1 padding
				// recovers the bytes the signer produced, which are compared directly with the
				// expected digest.
				final byte[] tHash = tVerifyCipher.doFinal(Base64.decode(pSignature));
				// Both byte arrays are compared as hex strings, so equal length and equal content
				// are required.
				if (pDatatypeConverter.printHexBinary(tHash).equals(pDatatypeConverter.printHexBinary(tHashExpected)))
				{
					// A valid ticket means no monitoring flag and no expiry at all.
					pFramework.getDefaultInstance().putValue(pPropFolderMonitor, null);
					pFramework.getDefaultInstance().putValue(pPropExpireDate, null);
				}
				else
				{
					// A signature mismatch is treated exactly like a missing ticket and falls back
					// to the trial marker scan.
					pFramework.getDefaultInstance().putValue(pPropFolderMonitor, "true");
					final File[] tDataFolders = {
							new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
							new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
							new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")),
					};
					for (final File tKTTFile : tDataFolders)
					{
						if (tKTTFile.exists())
						{
							final long tExpDate = tKTTFile.lastModified() + 1296000000L; // 15 days
							if (tExpDate > System.currentTimeMillis())
							{
								pFramework.getDefaultInstance().putValue(pPropFolderMonitor, null);
								pFramework.getDefaultInstance().putValue(pPropExpireDate, tExpDate);
								break;
							}
						}
					}
				}
			}
			catch (Throwable tError)
			{
				pFramework.getDefaultInstance().putValue(pPropFolderMonitor, "true");
				final File[] tDataFolders = {
						new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
						new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
						new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")),
				};
				for (final File tKTTFile : tDataFolders)
				{
					if (tKTTFile.exists())
					{
						final long tExpDate = tKTTFile.lastModified() + 1296000000L; // 15 days
						if (tExpDate > System.currentTimeMillis())
						{
							pFramework.getDefaultInstance().putValue(pPropFolderMonitor, null);
							pFramework.getDefaultInstance().putValue(pPropExpireDate, tExpDate);
							break;
						}
					}
				}
			}
		}
		// Delegates to the parent cache after the license values are updated.
		return super.get(pObject, pObjectValue);
	}
}
