/*
 * Groups the subtitle format types under one type by passing each format's shared instance to
 * addFileExtension, and works out the language of a subtitle file. getLanguage tries stored
 * metadata first, then a suffix in the file name after the name of its related file, and finally
 * the default locale.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.util.Locale;

import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.io.pRelatedFile;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFilenameUtil;

public class pSubtitleFileDocumentType extends pFileDocumentTypeImpl
{
  private static pSubtitleFileDocumentType DEFAULT;

  public static synchronized pSubtitleFileDocumentType getDefaultInstance()
  {
    if (DEFAULT == null) {
      DEFAULT = new pSubtitleFileDocumentType();

      DEFAULT.addFileExtension(pASSFileDocumentType.getDefaultInstance());
      DEFAULT.addFileExtension(pSAMIFileDocumentType.getDefaultInstance());
      DEFAULT.addFileExtension(pSBVFileDocumentType.getDefaultInstance());
      DEFAULT.addFileExtension(pSRTFileDocumentType.getDefaultInstance());
      DEFAULT.addFileExtension(pSTLFileDocumentType.getDefaultInstance());
      DEFAULT.addFileExtension(pSUBFileDocumentType.getDefaultInstance());
      DEFAULT.addFileExtension(pTTMLFileDocumentType.getDefaultInstance());
      DEFAULT.addFileExtension(pVTTFileDocumentType.getDefaultInstance());
    }

    return DEFAULT;
  }

  public static String getLanguage(File p_subtitle_file)
  {
    String i_result = null;

    // Metadata is read only for files that exist; the subtitle-specific key is checked before the
    // general language key.
    if (p_subtitle_file.exists()) {
      pMetadataConfig i_config = new pMetadataConfig();

      i_result = pMediaUtil.METADATA_TYPE.LANG.canonicalize(pString.valueOf(i_config.getMetadata(p_subtitle_file,"metadata.lang.subtitles"),null));

      if (i_result != null)
        return i_result;

      i_result = pMediaUtil.METADATA_TYPE.LANG.canonicalize(pString.valueOf(i_config.getMetadata(p_subtitle_file,"metadata.lang"),null));

      if (pString.isValid(i_result))
        return i_result;
    }

    if ((p_subtitle_file instanceof pRelatedFile) && (((pRelatedFile)p_subtitle_file).getRelatedFile() != null)) {
      String i_rname = ((pRelatedFile)p_subtitle_file).getRelatedFile().getName();
      int i_r = pFilenameUtil.indexOfExtension(i_rname);
      String i_sname = p_subtitle_file.getName();
      int i_s = pFilenameUtil.indexOfExtension(i_sname);

      // Example: for related file movie.mkv and subtitle movie.en.srt, the names without extension
      // are movie and movie.en. The subtitle name starts with movie, the next character is '.',
      // and en is canonicalized. Equal names, or a separator other than '.', '-' or '_', skip this
      // step.
      if (!pString.equals(i_rname,0,i_r,i_sname,0,i_s)) {
        if (pString.startsWith(i_sname,0,i_s,i_rname,0,i_r)) {
          if ((i_s - i_r) > 0) {
            switch (i_sname.charAt(i_r)) {
              case '.':
              case '-':
              case '_':

                String i_lang = pLocaleUtil.getDefaultInstance().canonicalizeOrNull(i_sname,i_r + 1,i_s);

                if (pString.isValid(i_lang))
                  return i_lang;

                break;
            }
          }
        }
      }
    }

    // Used when nothing above gives a language: the JVM default locale's language, canonicalized
    // the same way as metadata values.
    return pMediaUtil.METADATA_TYPE.LANG.canonicalize(Locale.getDefault().getLanguage());
  }
}
