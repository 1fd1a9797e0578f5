/*
 * Holds the string keys under which metadata values are stored and looked up. Every key is a
 * public static final constant, and the private constructor means the class is only a holder for
 * them.
 */
package tv.selridor.fwrk.data.util;

/**
 * Utility class containing all metadata names.
 *
 */
public class pMetadataUtil
{
  /**
   * The private constructor stops instantiation, so the constants are reached only through the
   * class name.
   */
  private pMetadataUtil() {
    //utility
  }

  public static final String MNAME_AUTHOR = "metadata.author";
  public static final String MNAME_COPYRIGHT = "metadata.copyright";
  public static final String MNAME_DESCRIPTION = "metadata.description";
  public static final String MNAME_DIMENSION = "metadata.dimension";
  /**
   * This key is distinct from MNAME_DIMENSION, so a value stored under one is not found under the
   * other.
   */
  public static final String MNAME_IMAGE_DIMENSION = "metadata.image.dimension";
  public static final String MNAME_HEIGHT = "metadata.height";
  public static final String MNAME_LANG = "metadata.lang";
  public static final String MNAME_MIME_TYPE = "metadata.mime.type";
  public static final String MNAME_PROVIDER = "metadata.provider";
  public static final String MNAME_TIME_OFFSET = "metadata.time.offset";
  public static final String MNAME_ORIENTATION_EXIF = "metadata.orientation.exif";
  /**
   * The original height and width keys differ from MNAME_HEIGHT and MNAME_WIDTH, so both pairs can
   * be stored side by side.
   */
  public static final String MNAME_ORIGINAL_HEIGHT = "metadata.oheight";
  public static final String MNAME_ORIGINAL_WIDTH = "metadata.owidth";
  public static final String MNAME_RELEASE_DATE = "metadata.release.date";
  public static final String MNAME_IMAGE_RELEASE_DATE = "metadata.image.release.date";
  public static final String MNAME_RIGHT_USAGE_TERMS = "metadata.right.usage.terms";
  public static final String MNAME_TAGS = "metadata.tags";
  /**
   * Unlike every other key here, this value has no "metadata." prefix.
   */
  public static final String MNAME_THREAD_NAME = "thread.name";
  public static final String MNAME_TITLE = "metadata.title";
  public static final String MNAME_WIDTH = "metadata.width";
}
