package tv.selridor.ptools.io.util;

import java.io.File;
import java.io.IOException;

import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.pVersion;
import tv.selridor.ptools.util.pProperties;

/**
 * Utilities handling volumes.
 */
public class pVolumeUtil
{
  /**
   * The volume (data) file name (incl. extension).
   */
  public static final String VOLUME_FILENAME = "volume.cfg";

  /**
   * The property name of the volume name.
   */
  public static final String VOLUME_PROPNAME = "volume.name";

  private pVolumeUtil()
  {
  }

  /**
   * Get the volume name of a file system or folder path.
   * This looks for a volume.cfg/volume.name key-value pair (the property volume.name in a volume.cfg properties file) in the related
   * folder or the nearest parent folder of the passed file. <br/>
   * Each file system volume is represented by a folder on the file system, attributed to be identified as the volume
   * representative entity. For that, in this representing folder a file called volume.cfg is located, which contains the
   * name of the volume in a property called volume.name.
   *
   * @param p_file   The file, represented by a folder in a file system folder hierarchy (tree).
   *
   * @return The volume name.
   *
   * @see #getVolumeData(File file, String name)
   * @see #getVolumeData(File file, String name, String default)
   */
  public static String getVolumeName(final File p_file)
  {
    // Returns null when no volume.cfg is found in the folder or its parents.
    return getVolumeData(p_file, VOLUME_PROPNAME, (String) null);
  }

  /**
   * Get a volume data value of a file system or folder path.
   * This looks for a volume.cfg property (from the properties in a volume.cfg properties file)
   * in the related folder (may be null) or the nearest parent folder (of the passed file). <br/>
   * Each file system volume is represented by a folder on the file system, attributed to be identified as the volume
   * representative entity. For that, in this representing folder a file called volume.cfg is located, which contains the
   * volume data value in one of its data properties.
   *
   * @param p_file   The file, represented by a folder in a file system folder hierarchy (tree).
   * @param p_name   The volume data property name (or property key).
   *
   * @return The volume data value.
   *
   * @see #getVolumeName(File file)
   * @see #getVolumeData(File file, String name, String default)
   */
  public static String getVolumeData(final File p_file, final String p_name)
  {
    return getVolumeData(p_file, p_name, (String) null);
  }

  /**
   * Get a volume data value of a file system or folder path.
   * This looks for a volume.cfg property (from the properties in a volume.cfg properties file) in the related
   * folder (may be null) or the nearest parent folder (of the passed file). <br/>
   * Each file system volume is represented by a folder on the file system, attributed to be identified as the volume
   * representative entity. For that, in this representing folder a file called volume.cfg is located, which contains the
   * volume data value in one of its data properties.
   *
   * @param p_file     The file, may represented by a folder in a file system folder hierarchy (tree).
   * @param p_name     The volume data property name (or property key).
   * @param p_default  The default value, may be null, which gets returned in case the the volume.cfg
   *                   properties file does not contain a suitable value for the passed property name (or default value
   *                   for the missing key).
   *
   * @return The volume data value.
   *
   * @see #getVolumeName(File file)
   * @see #getVolumeData(File file, String name)
   */
  public static String getVolumeData(final File p_file, final String p_name, final String p_default)
  {
    // A null, missing or non-directory path returns null, not p_default. p_default applies only
    // when a volume.cfg is found but lacks the key. A regular file is therefore not resolved
    // through its parent folder.
    if (p_file == null)
    {
      return null;
    }
    else
    if (!p_file.exists())
    {
      return null;
    }
    else
    if (!p_file.isDirectory())
    {
      return null;
    }
    else
    {
      try
      {
        final File i_cfg = new File(p_file, VOLUME_FILENAME);
        final pProperties i_props = new pProperties(i_cfg);

        // The nearest volume.cfg wins even if it lacks p_name; parent folders are not consulted
        // then.
        return i_props.getProperty(p_name, p_default);
      }
      catch (final pFileNotFoundException e)
      {
        // A missing volume.cfg moves the search one folder up. getParentFile() returns null at the
        // root, or at the top of a relative path, which ends the search with null.
        return getVolumeData(p_file.getParentFile(), p_name, p_default);
      }
      catch (final IOException e)
      {
        // Any other read error ends the search with null instead of trying parent folders.
        e.printStackTrace();

        return null;
      }
    }
  }

  /**
   * Set the volume name of a file system or folder path.
   * This updates the volume.cfg/volume.name property (in a volume.cfg properties file) in the folder
   * of the passed file. <br/>
   * Each file system volume is represented by a folder on the file system, attributed to be identified as the volume
   * representative entity. For that, in this representing folder a file called volume.cfg is located, which contains the
   * name of the volume in a property called volume.name.
   *
   * @param p_file   The file, represented by a folder in a file system folder hierarchy (tree).
   * @param p_name   The value (volume name).
   *
   * @throws pFileNotFoundException     If no volume.cfg, of no writable volume.cfg file can be found.
   * @throws IOException               If the volume.cfg file cannot be accessible (for reading/writing).
   * @see #setVolumeData(File file, String name, String value)
   */
  public static void setVolumeName(final File p_file, final String p_name)
          throws pFileNotFoundException, IOException
  {
    setVolumeData(p_file, VOLUME_PROPNAME, p_name);
  }

  /**
   * Set a volume data value of a file system or folder path.
   * This updates the volume.cfg properties in a volume.cfg file in the folder of the passed file. <br/>
   * Each file system volume is represented by a folder on the file system, attributed to be identified as the volume
   * representative entity. For that, in this representing folder a file called volume.cfg is located, which contains the
   * name of the volume in a property called volume.name.
   *
   * @param p_file      The file, represented by a folder in a file system folder hierarchy (tree).
   * @param p_name   The volume data property name (or property key).
   * @param p_value The property (or data) value; null removes the property.
   *
   * @throws pFileNotFoundException  If no volume.cfg, of no writable volume.cfg file can be found.
   * @throws IOException            If the volume.cfg file cannot be accessible (for reading/writing).
   * @see #setVolumeName(File file, String value)
   */
  public static void setVolumeData(final File p_file, final String p_name, final String p_value)
          throws pFileNotFoundException, IOException
  {
    // Unlike the lookup, this uses only the volume.cfg in p_file itself; no parent folder is
    // searched.
    final File i_cfg = new File(p_file, VOLUME_FILENAME);
    pProperties i_props = null;

    // An existing file is loaded first, so its other properties survive the rewrite.
    if (i_cfg.exists())
    {
      i_props = new pProperties(i_cfg);
    }
    else
    {
      i_props = new pProperties();
    }

    if (p_value==null)
    {
      i_props.remove(p_name);
    }
    else
    {
      i_props.setProperty(p_name, p_value);
    }

    // The whole file is rewritten, with a header naming this class, the product and its version.
    i_props.save(i_cfg, "Generated by "+pVolumeUtil.class.getName()+": "+pVersion.getProduct()+" "+pVersion.getVersion());
  }
}
