/*
 * Detects the language of subtitle files and the language part of subtitle names, and provides a
 * shared document type that holds the extensions of eight subtitle formats. getLanguage checks
 * metadata first, then the name relative to a related file, then the JVM's default locale.
 * getSubtitleFileLang and getSubtitleFileName both match the subtitle basename against the media
 * basename. They read the segment after a '-', '.' or '_' separator and canonicalize it through
 * pLocaleUtil: the first returns the canonical language, and the second returns the segment as
 * written when canonicalizing leaves it unchanged.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.util.Locale;

import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.io.pRelatedFile;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilenameUtil;

public class pSubtitleFileDocumentType extends pFileDocumentTypeImpl {
	
	private static pSubtitleFileDocumentType DEFAULT;
	
	// *****************************************************************************************************************

	public static synchronized pSubtitleFileDocumentType getDefaultInstance () {
		// The instance is built lazily under the class lock, and DEFAULT is only read here, so no
		// caller gets it before all eight formats' extensions are added.
		if (DEFAULT == null) {
			DEFAULT = new pSubtitleFileDocumentType ();
			DEFAULT.addFileExtension (pASSFileDocumentType.getDefaultInstance ());
			DEFAULT.addFileExtension (pSAMIFileDocumentType.getDefaultInstance ());
			DEFAULT.addFileExtension (pSBVFileDocumentType.getDefaultInstance ());
			DEFAULT.addFileExtension (pSRTFileDocumentType.getDefaultInstance ());
			DEFAULT.addFileExtension (pSTLFileDocumentType.getDefaultInstance ());
			DEFAULT.addFileExtension (pSUBFileDocumentType.getDefaultInstance ());
			DEFAULT.addFileExtension (pTTMLFileDocumentType.getDefaultInstance ());
			DEFAULT.addFileExtension (pVTTFileDocumentType.getDefaultInstance ());
		}
		return DEFAULT;
	}

	// *****************************************************************************************************************
	
	public static String getLanguage (final File p_subtitle_file) {
		String i_result = null;
		
		// Metadata is only consulted for a file that exists, and the subtitle-specific key wins
		// over the general metadata.lang key.
		if (p_subtitle_file.exists ()) {
			pMetadataConfig i_config = new pMetadataConfig ();
			
			i_result = pMediaUtil.METADATA_TYPE.LANG.canonicalize (
				pString.valueOf (
					i_config.getMetadata (p_subtitle_file, "metadata.lang.subtitles"), null));
			// Any non-null canonical form is accepted for the subtitle key, while the general key
			// below must also pass pString.isValid.
			if (i_result != null)
				return (i_result);
				
			i_result = pMediaUtil.METADATA_TYPE.LANG.canonicalize (
				pString.valueOf (
					i_config.getMetadata (p_subtitle_file, "metadata.lang"), null));
			if (pString.isValid (i_result))
				return (i_result);
		}
		
		// Name-based detection needs a related file. The subtitle stem must start with the related
		// file's stem, be strictly longer, and continue with '-', '.' or '_': related movie.mkv
		// and subtitle movie.fr.srt give stems movie and movie.fr, so fr is canonicalized.
		if (p_subtitle_file instanceof pRelatedFile) {
			if (((pRelatedFile) p_subtitle_file).getRelatedFile () != null) {
				String i_rname = ((pRelatedFile) p_subtitle_file).getRelatedFile ().getName ();
				int i_r = pFilenameUtil.indexOfExtension (i_rname);
				String i_sname = p_subtitle_file.getName ();
				int i_s = pFilenameUtil.indexOfExtension (i_sname);
				
				// Both names need an extension after a non-empty stem, and the length check keeps
				// charAt(i_r) inside the subtitle stem.
				if ((i_r > 0) && (i_s > 0) && (!pCharSequenceUtil.equals (i_rname, 0, i_r, i_sname, 0, i_s))
				&& (pString.startsWith (i_sname, 0, i_s, i_rname, 0, i_r)) && ((i_s - i_r) > 0)) {
					switch (i_sname.charAt (i_r)) {
					case '-':
					case '.':
					case '_':
						// Takes the text between the separator and the subtitle extension; an
						// unknown code yields null and falls through to the default locale.
						String i_lang = pLocaleUtil.getDefaultInstance ().canonicalizeOrNull (i_sname, i_r + 1, i_s);
						if (pString.isValid (i_lang))
							return (i_lang);
						break;
					}
				}
			}
		}
		
		// Set the default subtitle file language
		return (pMediaUtil.METADATA_TYPE.LANG.canonicalize (Locale.getDefault ().getLanguage ()));
	}
	
	/**
	 * Returns the language found in the subtitle name relative to the media name, or null when no
	 * rule matches. Full paths are passed in, but only the span from each basename start to its
	 * extension is compared.
	 */
	public static String getSubtitleFileLang (final File p_media, final File p_subtitles) {
		final String i_mname = p_media.getPath ();
		final int i_mpos = pFilenameUtil.indexOfBasename (i_mname);
		final int i_mext = pFilenameUtil.indexOfExtension (i_mname, i_mname.length ());
		
		final String i_sname = p_subtitles.getPath ();
		final int i_spos = pFilenameUtil.indexOfBasename (i_sname);
		final int i_sext = pFilenameUtil.indexOfExtension (i_sname, i_sname.length ());

		// The same name?
		if (pCharSequenceUtil.equals (i_mname, i_mpos, i_mext, i_sname, i_spos, i_sext)) {
			// With identical stems the name carries no extra segment, so the metadata.lang
			// provider for the subtitle is asked first.
			String i_lang = pString.selectValid (pStringProviders.getDefaultInstance ("metadata.lang", false).toString (p_subtitles), null);
			if (i_lang != null) {
				return (i_lang);
			}
			
			// An inner extension in the stem, such as en in movie.en.srt beside movie.en.mkv, is
			// returned only when canonicalizing changes its text; otherwise the provider is asked
			// again.
			int i_ssext = pFilenameUtil.indexOfExtension (i_sname, i_spos, i_sext);
			if (i_ssext > 0) {
				i_lang = pLocaleUtil.getDefaultInstance ().canonicalize (i_sname, i_ssext + 1, i_sext);
				if ((i_lang != null) && (!pCharSequenceUtil_NoRangeCheck.equals (i_lang, 0, i_lang.length (), i_sname, i_ssext + 1, i_sext))) {
					return (i_lang);
				}
				
				return (pString.selectValid (pStringProviders.getDefaultInstance ("metadata.lang", false).toString (p_subtitles), null));
			}
		}
		
		// Handles a subtitle stem that extends the media stem, as movie.fr against movie. The
		// character right after the media stem must be a separator, and the rest up to the
		// extension is canonicalized.
		if (pString.startsWith (i_sname, i_spos, i_sext, i_mname, i_mpos, i_mext)) {
			// Position in the subtitle path right after the media basename
			final int i_sep = i_spos + (i_mext - i_mpos);
			switch (i_sname.charAt (i_sep)) {
			case '-':
			case '.':
			case '_':
				final String i_lang = pLocaleUtil.getDefaultInstance ().canonicalize (i_sname, i_sep + 1, i_sext);
				if ((i_lang != null) && (!pCharSequenceUtil_NoRangeCheck.equals (i_lang, 0, i_lang.length (), i_sname, i_sep + 1, i_sext))) {
					if (i_lang != null) {
						return (i_lang);
					}
					break;
				}
				// Reached when canonicalizing gives null or leaves the segment unchanged.
				return (pString.selectValid (pStringProviders.getDefaultInstance ("metadata.lang", false).toString (p_subtitles), null));
			}
		}
		
		return (null);
	}
	
	/**
	 * Uses the same matching as getSubtitleFileLang, but returns the segment as written when its
	 * canonical form equals it and the canonical form otherwise. Returns null when no rule
	 * matches.
	 */
	public static String getSubtitleFileName (final File p_media, final File p_subtitles) {
		final String i_mname = p_media.getPath ();
		final int i_mpos = pFilenameUtil.indexOfBasename (i_mname);
		final int i_mext = pFilenameUtil.indexOfExtension (i_mname, i_mname.length ());
		
		final String i_sname = p_subtitles.getPath ();
		final int i_spos = pFilenameUtil.indexOfBasename (i_sname);
		final int i_sext = pFilenameUtil.indexOfExtension (i_sname, i_sname.length ());
		
		// The same name?
		if (pCharSequenceUtil.equals (i_mname, i_mpos, i_mext, i_sname, i_spos, i_sext)) {
			String i_lang = pString.selectValid (pStringProviders.getDefaultInstance ("metadata.lang", false).toString (p_subtitles), null);
			if (i_lang != null) {
				// With identical stems, a metadata language is returned in place of any name
				// segment.
				return (i_lang);
			}
			
			int i_ssext = pFilenameUtil.indexOfExtension (i_sname, i_spos, i_sext);
			if (i_ssext > 0) {
				i_lang = pLocaleUtil.getDefaultInstance ().canonicalize (i_sname, i_ssext + 1, i_sext);
				if ((i_lang != null) && (pCharSequenceUtil_NoRangeCheck.equals (i_lang, 0, i_lang.length (), i_sname, i_ssext + 1, i_sext))) {
					return (i_sname.substring (i_ssext + 1, i_sext));
				}

				return (i_lang);
			}
		}
		
		if (pString.startsWith (i_sname, i_spos, i_sext, i_mname, i_mpos, i_mext)) {
			// Position in the subtitle path right after the media basename
			final int i_sep = i_spos + (i_mext - i_mpos);
			switch (i_sname.charAt (i_sep)) {
			case '-':
			case '.':
			case '_':
				final String i_lang = pLocaleUtil.getDefaultInstance ().canonicalize (i_sname, i_sep + 1, i_sext);
				if ((i_lang != null) && (pCharSequenceUtil_NoRangeCheck.equals (i_lang, 0, i_lang.length (), i_sname, i_sep + 1, i_sext))) {
					return (i_sname.substring (i_sep + 1, i_sext));
				}
				if (i_lang != null) {
					return (i_lang);
				}
				break;
			}
		}
		
		// The last rule cuts the inner extension from both stems and compares what comes before
		// it, so media movie.1080p.mkv and subtitle movie.fr.srt share movie and yield fr; this
		// rule compares the canonical form ignoring case.
		final int i_smext = pFilenameUtil.indexOfExtension (i_mname, i_mpos, i_mext);
		final int i_ssext = pFilenameUtil.indexOfExtension (i_sname, i_spos, i_sext);
		if ((i_smext > 0) && (i_ssext > 0)
		&& (pCharSequenceUtil.equals (i_sname, i_spos, i_ssext, i_mname, i_mpos, i_smext))) {
			switch (i_sname.charAt (i_ssext)) {
			case '-':
			case '.':
			case '_':
				final String i_lang = pLocaleUtil.getDefaultInstance ().canonicalize (i_sname, i_ssext + 1, i_sext);
				if ((i_lang != null) && (pCharSequenceUtil_NoRangeCheck.equalsIgnoreCase (i_lang, 0, i_lang.length (), i_sname, i_ssext + 1, i_sext))) {
					return (i_sname.substring (i_ssext + 1, i_sext));
				}
				if (i_lang != null) {
					return (i_lang);
				}
				break;
			}
		}
		
		return (null);
	}
}
