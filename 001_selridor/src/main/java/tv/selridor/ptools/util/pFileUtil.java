/*
 * Gathers static file helpers: File subclasses that change equality or writability, a reader for
 * Windows shortcut files, drive-letter remapping for paths whose drive may differ, and copy, move,
 * delete and temp-file operations with tracing. The drive tables and the trusted-prefix list are
 * filled once by static blocks and then read by resolveFile, extrapolateFileDrive and trust, while
 * a per-thread StringBuilder is shared by the drive methods. The mutating operations try
 * java.nio.file first and fall back to java.io.File only when a class-loading error shows up,
 * rethrowing any other failure. Windows attribute changes run the attrib command, and deletes can
 * be queued as commands on a pDefaultServer.
 */
package tv.selridor.ptools.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pFileConverter;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pVolumeUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcess;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;

public class pFileUtil
{

    /**
     * Tag passed as the first argument of this class's trace calls.
     */
    public static final String TRACE_PREFIX = "File";

    /**
     * Lets list entries that are not Files supply one; getFirstNonExistentFile and
     * getFirstExistentFile call getFile on such entries and use the result without a null check.
     */
    public interface pFileContainer
    {
        File getFile();
    }

    /**
     * A pFile whose equality treats paths that differ only in their drive prefix as the same file,
     * which lets paths on different drives meet as one hash set entry or map key.
     */
    public static class pFileIgnoresDrive extends pFile
    {

        private static final long serialVersionUID = 2699796850163143004L;

        /**
         * Hash fixed in the constructor and returned by hashCode; it must agree with equals, so
         * paths equal except for the drive have to hash alike.
         */
        private int m_data_hashcode2;

        public pFileIgnoresDrive(final File p_file)
        {
            this(p_file.getAbsolutePath());
        }

        public pFileIgnoresDrive(final String p_path)
        {
            super(p_path);
            // The absolute form is used so that a relative path also carries its drive prefix
            // before the hash is taken.
            final String i_path = this.getAbsolutePath();
            if (pFilenameUtil.hasWindowsDrive(i_path))
            {
                // substring(3) drops the three-character drive prefix: C:\Data\a.txt hashes as
                // Data\a.txt, or as data\a.txt when FILENAMES_IGNORE_CASES is set, matching the
                // case rule equalsIgnoreDrive uses.
                m_data_hashcode2 = (pFilenameUtil.FILENAMES_IGNORE_CASES ? i_path.substring(3).toLowerCase(Locale.ROOT) : i_path.substring(3)).hashCode();
            }
            else
            {
                // Without a drive prefix the ordinary File hash is kept, matching the whole-path
                // comparison equalsIgnoreDrive falls back to.
                m_data_hashcode2 = super.hashCode();
            }
        }

        @Override
        public boolean equals(final Object p_object)
        {
            // An ordinary File match returns at once; otherwise any File, of this class or not, is
            // compared through equalsIgnoreDrive.
            if (super.equals(p_object))
            {
                return true;
            }
            else if (p_object instanceof File)
            {
                return equalsIgnoreDrive(this, (File) p_object);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return m_data_hashcode2;
        }

        /**
         * Returns the argument itself when it already is one, so the hash is not computed again;
         * otherwise wraps the file's absolute path.
         */
        public static pFileIgnoresDrive create(final File p_file)
        {
            if (p_file instanceof pFileIgnoresDrive)
            {
                return (pFileIgnoresDrive) p_file;
            }
            return new pFileIgnoresDrive(p_file);
        }

    }

    /**
     * Base File wrapper of this class; pFileIgnoresDrive and pReadOnlyFile extend it.
     */
    public static class pFile extends File
    {

        private static final long serialVersionUID = -5695247695081856811L;

        public pFile(final File p_file)
        {
            this(p_file.getAbsolutePath());
        }

        public pFile(final File p_parent, final String p_name)
        {
            super(p_parent, p_name);
        }

        public pFile(final String p_path)
        {
            super(p_path);
        }

        /**
         * Hands back a pFile argument unchanged, subclasses included, otherwise builds a new pFile
         * from the argument's absolute path.
         */
        public static pFile create(final File p_file)
        {
            if (p_file instanceof pFile)
            {
                return (pFile) p_file;
            }
            return new pFile(p_file);
        }

    }


    /**
     * pFile that reports canWrite as false whatever the file system permissions say; all other
     * File queries behave as usual.
     */
    public static class pReadOnlyFile extends pFile
    {

        private static final long serialVersionUID = 3003219206445436032L;

        public pReadOnlyFile(final File p_file)
        {
            super(p_file);
        }

        public pReadOnlyFile(final String p_path)
        {
            super(p_path);
        }

        @Override
        public boolean canWrite()
        {
            return false;
        }

    }

    /**
     * Reads a Windows .lnk shortcut and exposes the target path it names, whether that target is a
     * directory and whether it is local or on a network share. The constructor parses the whole
     * file, so the getters hold their results right after construction.
     */
    public static class pWindowsShortcut
    {
        /**
         * Set by parseLink from the directory bit of the file attributes byte.
         */
        private boolean isDirectory;

        /**
         * Set by parseLink from bit 1 of the location flags: clear means local, set means network
         * share.
         */
        private boolean isLocal;

        /**
         * Target path that parseLink assembles from null-terminated strings in the location block.
         */
        private String real_file;

        /**
         * Cheap check before full parsing: a regular file with the .lnk extension, at least
         * minimum_length bytes available, and the magic value in its header. Because &&
         * short-circuits, the header bytes are only read once the cheaper tests have passed.
         */
        public static boolean isPotentialValidLink(final File file) throws IOException
        {
            final int minimum_length = 0x64;
            if (!file.isFile())
            {
                return false;
            }
            // The stream is opened before the checks so the finally block closes it on every way
            // out.
            final InputStream fis = new FileInputStream(file);
            boolean isPotentiallyValid = false;
            try
            {
                isPotentiallyValid = file.isFile() && pFilenameUtil.extensionMatches(file.getName(), ".lnk") && fis.available() >= minimum_length && isMagicPresent(getBytes(fis, 0x20));
            }
            finally
            {
                fis.close();
            }
            return isPotentiallyValid;
        }

        /**
         * Reads the entire file into memory and parses it; a malformed shortcut surfaces as
         * ParseException, a read failure as IOException.
         */
        public pWindowsShortcut(final File file) throws IOException, ParseException
        {
            final InputStream in = new FileInputStream(file);
            try
            {
                parseLink(getBytes(in));
            }
            finally
            {
                in.close();
            }
        }

        public String getRealFilename()
        {
            return real_file;
        }

        public boolean isLocal()
        {
            return isLocal;
        }

        public boolean isDirectory()
        {
            return isDirectory;
        }

        private static byte[] getBytes(final InputStream in) throws IOException
        {
            return getBytes(in, null);
        }

        /**
         * Reads in 256-byte chunks until end of stream or until at least max bytes are taken, so
         * max can be overshot by up to one chunk: max 0x20 with a 300-byte file usually returns
         * 256 bytes from the first read. The stream is closed here, so callers cannot read further
         * from it.
         */
        private static byte[] getBytes(final InputStream in, Integer max) throws IOException
        {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final byte[] buff = new byte[256];
            while (max == null || max.intValue() > 0)
            {
                final int n = in.read(buff);
                if (n == -1)
                {
                    break;
                }
                bout.write(buff, 0, n);
                if (max != null)
                {
                    max = Integer.valueOf(max.intValue() - n);
                }
            }
            in.close();
            return bout.toByteArray();
        }

        /**
         * Requires at least 0x20 header bytes and that the first four, read little-endian by
         * bytesToDword, equal magic.
         */
        private static boolean isMagicPresent(final byte link[])
        {
            final int magic = 0x4c;
            final int magic_offset = 0;
            if (link.length >= 0x20 && bytesToDword(link, magic_offset) == magic)
            {
                return true;
            }
            return false;
        }

        /**
         * Walks the fixed header and then the location block, keeping offsets relative to
         * file_start. Every read past the end of link is turned into a ParseException by the catch
         * below, so a truncated file never escapes as ArrayIndexOutOfBoundsException.
         */
        private void parseLink(final byte[] link) throws ParseException
        {
            try
            {
                if (!isMagicPresent(link))
                {
                    throw new ParseException("Invalid shortcut; magic is missing", 0);
                }
                // get the flags byte
                final byte flags = link[0x14];

                // get the file attributes byte
                final int file_atts_offset = 0x18;
                // Only this one byte of the attributes is inspected; is_dir_mask picks out its
                // directory bit.
                final byte file_atts = link[file_atts_offset];
                final byte is_dir_mask = (byte) 0x10;
                // The & yields an int that is either 0 or 0x10, so > 0 works as a plain bit test
                // here.
                if ((file_atts & is_dir_mask) > 0)
                {
                    isDirectory = true;
                }
                else
                {
                    isDirectory = false;
                }

                // if the shell settings are present, skip them
                final int shell_offset = 0x4c;
                final byte has_shell_mask = (byte) 0x01;
                int shell_len = 0;
                // When the has_shell_mask bit of flags is set, a length-prefixed block at
                // shell_offset is skipped; a stored length word of 0x0120 gives shell_len 0x0122,
                // moving file_start past it.
                if ((flags & has_shell_mask) > 0)
                {
                    // the plus 2 accounts for the length marker itself
                    shell_len = bytesToWord(link, shell_offset) + 2;
                }

                // get to the file settings
                final int file_start = 0x4c + shell_len;

                final int file_location_info_flag_offset_offset = 0x08;
                // Read as a signed byte widened to int; only bit 1 (value 2) is used below.
                final int file_location_info_flag = link[file_start + file_location_info_flag_offset_offset];
                // Bit 1 clear means local system
                // otherwise network share
                isLocal = (file_location_info_flag & 2) == 0;
                final int basename_offset_offset = 0x10;
                final int networkVolumeTable_offset_offset = 0x14;
                final int finalname_offset_offset = 0x18;
                // The byte at file_start + finalname_offset_offset holds a distance from
                // file_start, so adding file_start gives an index into link; basename and the
                // network volume table are found the same way.
                final int finalname_offset = link[file_start + finalname_offset_offset] + file_start;
                final String finalname = getNullDelimitedString(link, finalname_offset);
                // Local case: real_file is basename followed directly by finalname, with no
                // separator inserted.
                if (isLocal)
                {
                    final int basename_offset = link[file_start + basename_offset_offset] + file_start;
                    final String basename = getNullDelimitedString(link, basename_offset);
                    real_file = basename + finalname;
                }
                else
                {
                    // Network case: the share name offset is relative to the network volume table,
                    // hence the two-step lookup; real_file becomes shareName, a backslash, then
                    // finalname.
                    final int networkVolumeTable_offset = link[file_start + networkVolumeTable_offset_offset] + file_start;
                    final int shareName_offset_offset = 0x08;
                    final int shareName_offset = link[networkVolumeTable_offset + shareName_offset_offset] + networkVolumeTable_offset;
                    final String shareName = getNullDelimitedString(link, shareName_offset);
                    real_file = shareName + "\\" + finalname;
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // Any index past the end of link, from a truncated or non-shortcut file, ends up
                // here.
                throw new ParseException("Could not be parsed, probably not a valid WindowsShortcut", 0);
            }
        }

        /**
         * Scans forward from off to the first zero byte and decodes the bytes before it with the
         * platform default charset; a missing terminator runs off the array and throws
         * ArrayIndexOutOfBoundsException, which parseLink converts.
         */
        private static String getNullDelimitedString(final byte[] bytes, final int off)
        {
            int len = 0;
            // count bytes until the null character (0)
            while (true)
            {
                if (bytes[off + len] == 0)
                {
                    break;
                }
                len++;
            }
            return new String(bytes, off, len);
        }

        /**
         * Little-endian 16-bit read: bytes 0x34, 0x12 at off give 0x1234; masking with 0xff stops
         * sign extension of bytes above 0x7f.
         */
        private static int bytesToWord(final byte[] bytes, final int off)
        {
            return (bytes[off + 1] & 0xff) << 8 | bytes[off] & 0xff;
        }

        /**
         * Little-endian 32-bit read from two words, the higher one at off + 2: bytes 01 00 02 00
         * give 0x00020001.
         */
        private static int bytesToDword(final byte[] bytes, final int off)
        {
            return bytesToWord(bytes, off + 2) << 16 | bytesToWord(bytes, off);
        }
    }

    /**
     * Drive roots in search order: indices 0 to 23 hold C:/ to Z:/, 24 holds A:/ and 25 holds B:/.
     * Each entry is exactly three characters, which the replace(0, 3, ...) calls below rely on.
     */
    private static String[] DRIVES = new String[26];
    /**
     * pFile for the DRIVES entry at the same index.
     */
    private static File[] DRIVE_FILES = new File[26];

    /**
     * Shared empty results; the list is unmodifiable, so callers that receive it cannot add to it.
     */
    public static final File[] FILES_EMPTY_ARRAY = new File[0];

    public static final List<File> FILES_EMPTY_LIST = Collections.unmodifiableList(new ArrayList<File>(0));

    static
    {
        // Stops two short of 26 because 'C' + 23 is already 'Z'; the last two slots get A and B
        // below.
        for (int i = 0; i < DRIVES.length - 2; i++)
        {
            DRIVES[i] = (char) ('C' + i) + ":/";
            DRIVE_FILES[i] = new pFile(DRIVES[i]);
        }
        DRIVES[24] = "A:/";
        DRIVE_FILES[24] = new pFile(DRIVES[24]);
        DRIVES[25] = "B:/";
        DRIVE_FILES[25] = new pFile(DRIVES[25]);
    }

    /**
     * Only static helpers; no instances.
     */
    private pFileUtil()
    {

    }

    /**
     * Path prefixes filled once by the static block below; trust compares paths against them
     * ignoring case.
     */
    private static ArrayList<String> m_data_trusted_drives = new ArrayList<String>();
    static
    {
        // trusted drive paths come from a comma-separated system property
        String i_token = null;
        final int[] i_data = new int[3];
        // Each non-null token from the file.drives.trusted property, split at commas, becomes one
        // trusted prefix; the same i_data array is passed on every call.
        while ((i_token = pStringTrimTokenizer.nextToken(System.getProperty("file.drives.trusted", ""), ',', i_data)) != null)
        {
            m_data_trusted_drives.add(i_token);
            pStaticTraceImpl.info(TRACE_PREFIX, "Trusting drive path: ", i_token);
        }
    }

    /**
     * Looks for the same path on another drive when p_file does not exist; existing files and
     * non-Windows systems get p_file back unchanged. For a drive path, each DRIVES entry that
     * i_fpath does not start with (ignoring case) replaces the first three characters, and the
     * first candidate that exists or is trusted wins: a missing C: path present on E: comes back
     * with the E: prefix after D: was tried.
     */
    public static File resolveFile(File p_file)
    {
        if (p_file.exists())
        {
            return p_file;
        }
        if (!pRuntime.isWindows())
        {
            if (pStaticTraceImpl.isDebugEnabled())
            {
                pStaticTraceImpl.debug(TRACE_PREFIX, "Resolving file: ", p_file.getAbsolutePath(), ": Unsupported on this os");
            }
            return p_file;
        }
        final String i_fpath = p_file.getAbsolutePath();
        if (pFilenameUtil.hasWindowsDrive(i_fpath))
        {
            // Per-thread builder shared by the drive methods; setLength(0) clears what an earlier
            // call left, and since each replace swaps exactly three characters the rest of the
            // path survives every iteration.
            StringBuilder i_path = m_data_sbuilder.get();
            i_path.setLength(0);
            i_path.append(p_file.getAbsolutePath());
            for (final String i_drive : DRIVES)
            {
                if (!pString.startsWithIgnoreCase(i_fpath, i_drive))
                {
                    i_path.replace(0, 3, i_drive);
                    p_file = new File(i_path.toString());
                    // trust is asked about the candidate, so a trusted prefix on the new drive is
                    // accepted even when the file is absent.
                    if (p_file.exists() || trust(p_file))
                    {
                        return p_file;
                    }
                }
            }
            // No candidate qualified: p_file now holds the last candidate built, not the caller's
            // original file.
            return p_file;
        }

        return p_file;
    }

    /**
     * Like resolveFile(File), but a candidate must also report a volume name equal to p_volume,
     * ignoring case, through pVolumeUtil. A trusted original path is returned before the OS test,
     * so on any OS it comes back as is.
     */
    public static File resolveFile(File p_file, final String p_volume)
    {
        String i_fpath = null;
        if (p_file.exists())
        {
            return p_file;
        }
        i_fpath = p_file.getAbsolutePath();
        if (trust(i_fpath))
        {
            return p_file;
        }
        if (!pRuntime.isWindows())
        {
            if (pStaticTraceImpl.isDebugEnabled())
            {
                pStaticTraceImpl.debug(TRACE_PREFIX, "Resolving file: ", i_fpath != null ? i_fpath : p_file.getAbsolutePath(), ": Unsupported on this os");
            }
            return p_file;
        }
        if (pFilenameUtil.hasWindowsDrive(i_fpath))
        {
            StringBuilder i_path = m_data_sbuilder.get();
            i_path.setLength(0);
            i_path.append(p_file.getAbsolutePath());
            for (final String i_drive : DRIVES)
            {
                if (!pString.startsWithIgnoreCase(i_fpath, i_drive))
                {
                    i_path.replace(0, 3, i_drive);
                    p_file = new File(i_path.toString());
                    // Because && short-circuits, the volume name is fetched only for candidates
                    // that passed the first test.
                    if ((p_file.exists() || trust(i_fpath)) && pString.equalsIgnoreCase(p_volume, pVolumeUtil.getVolumeName(p_file)))
                    {
                        return p_file;
                    }
                }
            }
            return p_file;
        }

        return p_file;
    }

    /**
     * True when the absolute path starts, ignoring case, with any prefix from file.drives.trusted;
     * an empty list trusts nothing.
     */
    public static boolean trust(File p_file)
    {
        return trust(p_file.getAbsolutePath());
    }

    /**
     * Linear scan in list order; the first matching prefix is logged at info level and ends the
     * search.
     */
    private static boolean trust(final String p_path)
    {
        final int i_len = m_data_trusted_drives.size();
        for (int i = 0; i < i_len; i++)
        {
            final String i_trusted = m_data_trusted_drives.get(i);
            if (pString.startsWithIgnoreCase(p_path, i_trusted))
            {
                if (pStaticTraceImpl.isInfoEnabled())
                {
                    pStaticTraceImpl.info(TRACE_PREFIX, "Trusting path: ", p_path);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the path on all 26 drives in DRIVES order, its own drive included, without checking
     * existence; a path without a Windows drive comes back alone in a one-element array.
     */
    public static File[] extrapolateFileDrive(File p_file)
    {
        String i_fpath = p_file.getAbsolutePath();
        if (pFilenameUtil.hasWindowsDrive(i_fpath))
        {
            StringBuilder i_path = m_data_sbuilder.get();
            i_path.setLength(0);
            i_path.append(i_fpath);
            File[] i_files = new File[26];
            for (int i = 0; i < DRIVE_FILES.length; i++)
            {
                i_path.replace(0, 3, DRIVES[i]);
                i_files[i] = new File(i_path.toString());
            }
            return i_files;
        }
        return new File[] { p_file };
    }

    /**
     * Compares absolute paths, skipping the first three characters when both have a drive prefix:
     * C:\a\b and D:\a\b are equal, while paths of different length never are. If only one or
     * neither has a drive, whole paths are compared, ignoring case when FILENAMES_IGNORE_CASES is
     * set.
     */
    public static boolean equalsIgnoreDrive(File p_a, File p_b)
    {
        final String i_a = p_a.getAbsolutePath();
        final String i_b = p_b.getAbsolutePath();
        if (pFilenameUtil.hasWindowsDrive(i_a) && pFilenameUtil.hasWindowsDrive(i_b))
        {
            return i_a.length() == i_b.length() && i_a.regionMatches(pFilenameUtil.FILENAMES_IGNORE_CASES, 3, i_b, 3, i_a.length() - 3);
        }
        else if (pFilenameUtil.FILENAMES_IGNORE_CASES)
        {
            return i_a.equalsIgnoreCase(i_b);
        }
        else
        {
            return i_a.equals(i_b);
        }
    }

    /**
     * Matches the whole string /cygdrive/<letter>/<rest> with either slash kind; group 1 is the
     * drive letter, group 2 the remainder.
     */
    private static final Pattern PATTERN_CYGWIN_FILE_WITH_DRIVE = Pattern.compile("[/\\\\]cygdrive[/\\\\](\\p{Alpha})[/\\\\](.*)");

    /**
     * Turns a Cygwin-style path into a drive path: /cygdrive/c/work/a.txt becomes c:/work/a.txt.
     * Anything else, including a path with /cygdrive further in, comes back unchanged because
     * matches() needs the whole string.
     */
    public static File resolveCygwinFile(File p_file)
    {
        final Matcher i_matcher = PATTERN_CYGWIN_FILE_WITH_DRIVE.matcher(p_file.toString());
        if (i_matcher.matches())
        {
            return new File(i_matcher.group(1) + ":/" + i_matcher.group(2));
        }
        return p_file;
    }

    public static File convert(final Object p_object)
    {
        return convert(p_object, null);
    }

    /**
     * Turns a File, URI, URL, pFileConverter or any other object into a File. null gives p_default
     * and a File passes through. URI failures of any kind and URL failures of type
     * pUnsupportedEncodingException are logged and give p_default. A pFileConverter that throws is
     * logged and then handled like any other object, as new File(toString()).
     */
    public static File convert(final Object p_object, final File p_default)
    {
        if (p_object != null)
        {
            if (p_object instanceof File)
            {
                return (File) p_object;
            }
            else if (p_object instanceof URI)
            {
                try
                {
                    return pURIUtil.getFile((URI) p_object);
                }
                catch (final Exception ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get file from uri: ", p_object.toString(), ex);
                    }
                    return p_default;
                }
            }
            else if (p_object instanceof URL)
            {
                try
                {
                    return pURLUtil.getFile((URL) p_object);
                }
                catch (final pUnsupportedEncodingException ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get file from url: ", p_object.toString(), ex);
                    }
                    return p_default;
                }
            }
            else if (p_object instanceof pFileConverter)
            {
                try
                {
                    // The converter is called with a null argument; whatever it returns, null
                    // included, is returned as is.
                    return ((pFileConverter) p_object).convert(null);
                }
                catch (final Throwable ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.error(TRACE_PREFIX, "Failed to convert object into file: ", p_object.toString(), ex);
                    }
                }
            }
            return new File(p_object.toString());
        }
        return p_default;
    }

    /**
     * Converts through the absolute path, so the nio calls see the same file that java.io
     * resolves.
     */
    private static Path getPath(File p_file)
    {
        return Paths.get(p_file.getAbsolutePath());
    }

    public static boolean createFolder(final File p_src) throws Throwable
    {
        return createFolder(p_src, true);
    }

    /**
     * Creates one directory level with Files.createDirectory, which throws when the folder already
     * exists or its parent is missing; those errors propagate. Only a class-loading error drops to
     * File.mkdir, whose boolean is then returned; the nio path returns true.
     */
    public static boolean createFolder(final File p_src, final boolean p_verbose) throws Throwable
    {
        try
        {
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Creating folder: ", p_src.getAbsolutePath(), "...");
            }
            java.nio.file.Files.createDirectory(getPath(p_src));
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Creating Folder: ", p_src.getAbsolutePath(), "... Done.");
            }
            return true;
        }
        catch (final Throwable ex)
        {
            // Checks the throwable and its direct cause for class-loading errors; deeper causes
            // are not examined.
            if (ex instanceof ClassNotFoundException || ex instanceof NoClassDefFoundError || ex.getCause() instanceof ClassNotFoundException || ex.getCause() instanceof NoClassDefFoundError)
            {
                if (p_verbose && pStaticTraceImpl.isWarningEnabled())
                {
                    pStaticTraceImpl.warn(TRACE_PREFIX, "java.nio.Files package not found. Using java.io.File package instead...");
                }
            }
            else
            {
                throw ex;
            }
        }
        final boolean i_result = p_src.mkdir();
        if (p_verbose && pStaticTraceImpl.isWarningEnabled())
        {
            pStaticTraceImpl.warn(TRACE_PREFIX, "Create Folder: ", p_src.getAbsolutePath(), ": ", Boolean.toString(i_result));
        }
        return i_result;
    }

    /**
     * Deletes a file, or a whole tree through deleteFolder. A missing p_src counts as success and
     * returns true. Failures propagate as thrown; only class-loading errors reach the File.delete
     * fallback below.
     */
    public static boolean delete(final File p_src, final boolean p_verbose, final boolean p_recycle) throws Throwable
    {
        final String i_path = p_src.getAbsolutePath();
        try
        {
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Deleting file: ", i_path, "...");
            }
            if (p_src.exists())
            {
                if (p_src.isDirectory())
                {
                    deleteFolder(p_src, p_verbose, p_recycle);
                }
                else
                {
                    java.nio.file.Files.delete(getPath(p_src));
                }
            }
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Deleting file: ", i_path, "... Done.");
            }
            return true;
        }
        catch (final Throwable ex)
        {
            if (ex instanceof ClassNotFoundException || ex instanceof NoClassDefFoundError || ex.getCause() instanceof ClassNotFoundException || ex.getCause() instanceof NoClassDefFoundError)
            {
                if (p_verbose && pStaticTraceImpl.isWarningEnabled())
                {
                    pStaticTraceImpl.warn(TRACE_PREFIX, "java.nio.Files package not found. Using java.io.File package instead...");
                }
            }
            else
            {
                throw ex;
            }
        }
        final boolean i_result = p_src.delete();
        if (p_verbose && pStaticTraceImpl.isWarningEnabled())
        {
            pStaticTraceImpl.warn(TRACE_PREFIX, "Delete: ", i_path, ": ", Boolean.toString(i_result));
        }
        return i_result;
    }

    /**
     * Deletes children first, recursing into subfolders and using delete for files, so the folder
     * is empty when Files.delete removes it. A null listFiles result is thrown as a plain
     * Throwable and, not being a class-loading error, reaches the caller.
     */
    public static boolean deleteFolder(final File p_src, final boolean p_verbose, final boolean p_recycle) throws Throwable
    {
        final String i_path = p_src.getAbsolutePath();
        try
        {
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Deleting file: ", i_path, "...");
            }
            if (p_src.exists())
            {
                final File[] i_files = p_src.listFiles();
                if (i_files == null)
                {
                    throw new Throwable("Cannot get folder content: " + i_path);
                }
                for (final File i_file : i_files)
                {
                    if (i_file.isDirectory())
                    {
                        deleteFolder(i_file, p_verbose, p_recycle);
                    }
                    else
                    {
                        delete(i_file, p_verbose, p_recycle);
                    }
                }
                java.nio.file.Files.delete(getPath(p_src));
            }
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Deleting file: ", i_path, "... Done.");
            }
            return true;
        }
        catch (final Throwable ex)
        {
            if (ex instanceof ClassNotFoundException || ex instanceof NoClassDefFoundError || ex.getCause() instanceof ClassNotFoundException || ex.getCause() instanceof NoClassDefFoundError)
            {
                if (p_verbose && pStaticTraceImpl.isWarningEnabled())
                {
                    pStaticTraceImpl.warn(TRACE_PREFIX, "java.nio.Files package not found. Using java.io.File package instead...");
                }
            }
            else
            {
                throw ex;
            }
        }
        final boolean i_result = p_src.delete();
        if (p_verbose && pStaticTraceImpl.isWarningEnabled())
        {
            pStaticTraceImpl.warn(TRACE_PREFIX, "Delete: ", i_path, ": ", Boolean.toString(i_result));
        }
        return i_result;
    }

    /**
     * Command code shared by asyncDelete and the switch in handle; both must use the same value.
     */
    private static final int CMD_SERVER_ASYNC_PROCESSING_DELETE = 2;

    /**
     * Command server for queued deletes; its start and stop need no work. handle acts only on the
     * delete command with a File as first parameter and ignores anything else.
     */
    private static pDefaultServer SERVER_ASYNC_PROCESSING = new pDefaultServer("AsyncFile")
    {
        @Override
        protected void startImpl() throws Throwable
        {

        }

        @Override
        protected void stopImpl() throws Throwable
        {

        }

        @Override
        protected void handle(int p_command, Object[] p_params)
        {
            switch (p_command)
            {
                case CMD_SERVER_ASYNC_PROCESSING_DELETE:
                    if (p_params != null && p_params.length > 0 && p_params[0] instanceof File)
                    {
                        try
                        {
                            // Deletes with tracing off; failures are logged here and go no
                            // further.
                            pFileUtil.delete((File) p_params[0], false, true);
                        }
                        catch (final Throwable ex)
                        {
                            if (pStaticTraceImpl.isErrorEnabled())
                            {
                                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to delete file ", ((File) p_params[0]).getAbsolutePath(), ex);
                            }
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Queues p_file as a delete command for SERVER_ASYNC_PROCESSING and returns nothing; any error
     * from the delete is only logged by handle.
     */
    public static void asyncDelete(final File p_file)
    {
        SERVER_ASYNC_PROCESSING.enqueueCommand(CMD_SERVER_ASYNC_PROCESSING_DELETE, new Object[] { p_file });
    }


    /**
     * Verbose move in which a target equal to the source returns true at once.
     */
    public static boolean move(final File p_src, final File p_target) throws Throwable
    {
        return move(p_src, p_target, true, true);
    }

    /**
     * Climbs getParentFile until none is left and returns the top: /a/b/c gives /, and C:\x\y
     * gives C:\. p_file needs a parent, since i_parent is used without a null check.
     */
    public static File getRootFile(File p_file)
    {
        File i_parent = p_file.getParentFile();
        while (true)
        {
            File i_root = i_parent.getParentFile();
            if (i_root == null)
            {
                return i_parent;
            }
            i_parent = i_root;
        }
    }

    /**
     * Moves p_src to p_target, replacing what is there. With p_checkeq an equal target is a no-op;
     * without it, equal files go through a temporary sibling, which on Windows, where File.equals
     * ignores case, covers renames that only change case. Otherwise an existing target is deleted,
     * directories crossing roots are copied then deleted, and everything else is one Files.move.
     */
    public static boolean move(final File p_src, final File p_target, final boolean p_verbose, final boolean p_checkeq) throws Throwable
    {
        try
        {
            if (p_checkeq && p_src.equals(p_target))
            {
                return true;
            }
            final String i_spath = p_src.getAbsolutePath();
            final String i_tpath = p_target.getAbsolutePath();
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Moving file: ", i_spath, ": to: ", i_tpath, "...");
            }
            if (p_src.equals(p_target))
            {
                // Picks the first free name among target.tmp, target.tmp2 up to target.tmp1000: if
                // .tmp and .tmp2 exist, the loop ends with i at 4 and target.tmp3 chosen. i passes
                // 1000 only when every name is taken.
                File i_tmp = new File(p_target.getAbsolutePath() + ".tmp");
                int i = 2;
                while (i_tmp.exists() && i <= 1000)
                {
                    i_tmp = new File(p_target.getAbsolutePath() + ".tmp" + i);
                    i++;
                }
                // Every temporary name is taken: moves straight onto the target instead.
                if (i > 1000)
                {
                    java.nio.file.Files.move(p_src.toPath(), p_target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                else
                {
                    java.nio.file.Files.move(p_src.toPath(), i_tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    java.nio.file.Files.move(i_tmp.toPath(), p_target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            else
            {
                pUnix.createFileFolder(p_target);
                // An existing target, file or tree, is removed quietly first so Files.move and
                // copy start from an empty spot.
                if (p_target.exists())
                {
                    delete(p_target, false, true);
                }
                // Directories whose roots differ, such as C:\ and D:\, are copied and deleted
                // because Files.move cannot carry a non-empty directory to another file store; on
                // a system with the single root / the roots always match and Files.move is used.
                if (p_src.isDirectory() && !getRootFile(p_src).equals(getRootFile(p_target)))
                {
                    pFileUtil.copy(p_src, p_target, p_verbose);
                    pFileUtil.delete(p_src, p_verbose, false);
                }
                else
                {
                    java.nio.file.Files.move(p_src.toPath(), p_target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Moving file: ", i_spath, ": to: ", i_tpath, "... Done.");
            }
            return true;
        }
        catch (final Throwable ex)
        {
            if (ex instanceof ClassNotFoundException || ex instanceof NoClassDefFoundError || ex.getCause() instanceof ClassNotFoundException || ex.getCause() instanceof NoClassDefFoundError)
            {
                if (p_verbose && pStaticTraceImpl.isWarningEnabled())
                {
                    pStaticTraceImpl.warn(TRACE_PREFIX, "java.nio.Files package not found. Using java.io.File package instead...");
                }
            }
            else
            {
                throw ex;
            }
        }
        // Reached only after a class-loading error; renameTo's boolean becomes the result.
        final boolean i_result = p_src.renameTo(p_target);
        if (p_verbose && pStaticTraceImpl.isWarningEnabled())
        {
            pStaticTraceImpl.warn(TRACE_PREFIX, "Rename: ", p_src.getAbsolutePath(), ": ", Boolean.toString(i_result));
        }
        return i_result;
    }

    /**
     * Copies a file, or a folder tree recursively, replacing existing targets and keeping each
     * file's attributes; equal source and target return true with nothing done. createFileFolder
     * runs before the child loop, so it is called even for an empty source folder, and an
     * unreadable folder listing is thrown.
     */
    public static boolean copy(final File p_src, final File p_target, final boolean p_verbose) throws Throwable
    {
        try
        {
            if (p_src.equals(p_target))
            {
                return true;
            }
            final String i_spath = p_src.getAbsolutePath();
            final String i_tpath = p_target.getAbsolutePath();
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Copying file: ", i_spath, ": to: ", i_tpath, "...");
            }
            if (p_src.isDirectory())
            {
                final File[] i_files = p_src.listFiles();
                if (i_files == null)
                {
                    throw new Throwable("Cannot get folder content: " + i_spath);
                }
                pUnix.createFileFolder(new File(p_target, "foo"));

                for (final File i_file : i_files)
                {
                    copy(i_file, new File(p_target, i_file.getName()), p_verbose);
                }
            }
            else
            {
                java.nio.file.Files.copy(p_src.toPath(), p_target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }
            if (p_verbose && pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info(TRACE_PREFIX, "Copying file: ", i_spath, ": to: ", i_tpath, "... Done.");
            }
            return true;
        }
        catch (final Throwable ex)
        {
            // Rethrows unchanged; unlike move and delete there is no java.io fallback.
            throw ex;
        }
    }

    /**
     * Debug runs keep their temp files: deleteOnExit is on only when debug tracing is off.
     */
    public static pTempFile createTempFile(final String prefix, final String suffix) throws IOException
    {
        return createTempFile(prefix, suffix, !pStaticTraceImpl.isDebugEnabled());
    }

    /**
     * A '/' after the first character splits prefix: the part before it names a subfolder of the
     * temp folder and is also the file prefix, while the rest is dropped, so cache/img gives a
     * cache-prefixed file inside <temp>/cache. File.createTempFile needs a prefix of at least
     * three characters, so that part must be that long.
     */
    public static pTempFile createTempFile(final String prefix, final String suffix, final boolean p_deleteOnExit) throws IOException
    {
        final int i_pos = prefix.indexOf('/');
        if (i_pos > 0)
        {
            File i_folder = new File(pConfigUtil.getTempFolder(), prefix.substring(0, i_pos));
            try
            {
                pUnix.createFileFolder(new File(i_folder, "foo"));
            }
            catch (final Exception ex)
            {
                // If preparing the subfolder fails the file goes straight into the temp folder,
                // still with the shortened prefix.
                i_folder = pConfigUtil.getTempFolder();
            }
            final pTempFile i_result = new pTempFile(File.createTempFile(prefix.substring(0, i_pos), suffix, i_folder));
            if (p_deleteOnExit)
            {
                i_result.deleteOnExit();
            }
            return i_result;
        }
        // No subfolder requested: the configured temp folder is used, created one level deep if
        // missing.
        final File i_temp = pConfigUtil.getTempFolder();
        pTempFile i_result = null;
        if (!i_temp.exists())
        {
            if (i_temp.mkdir())
            {
                i_result = new pTempFile(File.createTempFile(prefix, suffix, i_temp));
                if (p_deleteOnExit)
                {
                    i_result.deleteOnExit();
                }
                return i_result;
            }
        }
        else if (i_temp.isDirectory())
        {
            i_result = new pTempFile(File.createTempFile(prefix, suffix, i_temp));
            if (p_deleteOnExit)
            {
                i_result.deleteOnExit();
            }
            return i_result;
        }
        // Temp folder missing and not creatable, or not a directory: falls back to the system
        // default temp directory, with '/' replaced by '-' because a file name cannot contain a
        // path separator.
        i_result = new pTempFile(File.createTempFile(prefix.replace('/', '-'), suffix.replace('/', '-')));
        if (p_deleteOnExit)
        {
            i_result.deleteOnExit();
        }
        return i_result;
    }

    /**
     * Same deleteOnExit rule as createTempFile: on only when debug tracing is off.
     */
    public static File createTempFolder(final String p_prefix, final String p_suffix) throws IOException
    {
        return createTempFolder(p_prefix, p_suffix, !pStaticTraceImpl.isDebugEnabled());
    }

    public static File createTempFolder(final String p_prefix, final String p_suffix, final boolean p_deleteOnExit) throws IOException
    {
        return createTempFolder(pConfigUtil.getTempFolder(), p_prefix, p_suffix, p_deleteOnExit);
    }

    /**
     * Reserves a unique name with File.createTempFile, then deletes that empty file and makes a
     * directory of the same name. deleteOnExit on a directory only succeeds if the directory is
     * empty when the JVM exits.
     */
    public static File createTempFolder(final File p_folder, final String p_prefix, final String p_suffix, final boolean p_deleteOnExit) throws IOException
    {
        final File i_folder = File.createTempFile(p_prefix, p_suffix, p_folder);
        i_folder.delete();
        i_folder.mkdir();
        if (p_deleteOnExit)
        {
            i_folder.deleteOnExit();
        }
        return i_folder;
    }

    /**
     * Makes a uniquely named folder inside <temp>/<p_prefix>, prefixed with p_prefix and with no
     * suffix, so prefix work gives <temp>/work/work<random>. If anything in the try throws an
     * Exception, the folder is made directly in the temp folder instead.
     */
    public static File createTempFolder(final String p_prefix, final boolean p_deleteOnExit) throws IOException
    {
        File i_folder = new File(pConfigUtil.getTempFolder(), p_prefix);
        try
        {
            pUnix.createFileFolder(new File(i_folder, "foo"));
            return createTempFolder(i_folder, p_prefix, "", p_deleteOnExit);
        }
        catch (final Exception ex)
        {
            return createTempFolder(p_prefix, "", p_deleteOnExit);
        }
    }

    /**
     * Windows only: clears read-only, hidden and system attributes on one path with attrib -R -H
     * -S. A non-zero exit code or an exception is logged, never thrown, so callers get no signal
     * of failure.
     */
    public static void setCanWrite(final File p_file)
    {
        final String i_path = p_file.getAbsolutePath();
        if (!pRuntime.isWindows())
        {
            if (pStaticTraceImpl.isDebugEnabled())
            {
                pStaticTraceImpl.debug(TRACE_PREFIX, "Remove read-only attribute on ", i_path, ": Unsupported on this os");
            }
            return;
        }
        if (pStaticTraceImpl.isInfoEnabled())
        {
            pStaticTraceImpl.info(TRACE_PREFIX, "Remove read-only attribute on ", i_path);
        }
        try
        {
            final pExternalProcessResult i_result = exec(COMMAND_ATTRIB_R, i_path);
            if (i_result.getReturnCode() != 0)
            {
                if (pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to remove read-only attribute on ", i_path, ": ", i_result.toString());
                }
            }
        }
        catch (final Throwable ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to remove read-only attribute on ", i_path, ex);
            }
        }
    }

    /**
     * Runs p_args with p_filepath as one extra argument through ProcessBuilder, so no shell parses
     * the path and spaces in it need no quoting. The child gets a copy of this process's
     * environment, and at debug level the command line and both output streams are traced.
     */
    private static pExternalProcessResult exec(String[] p_args, String p_filepath) throws Throwable
    {
        Map<String, String> i_env = new HashMap<String, String>();
        i_env.putAll(System.getenv());
        final String[] i_args = new String[p_args.length + 1];
        int i;
        for (i = 0; i < p_args.length; i++)
        {
            i_args[i] = p_args[i];
        }
        // the file path is handed to the command as a separate argument
        i_args[i] = p_filepath;

        final pExternalProcess i_process = new pExternalProcess(pUseEncoding.CHARSET_UTF_8);
        final ProcessBuilder i_builder = new ProcessBuilder(i_args);
        Map<String, String> env = i_builder.environment();
        env.putAll(i_env);
        if (pStaticTraceImpl.isDebugEnabled())
        {
            // Sizes the log builder as the total argument length plus one space per argument.
            int t = 0;
            for (i = 0; i < p_args.length; i++)
            {
                t += p_args[i].length();
            }
            final StringBuilder i_cmd = new StringBuilder(t + p_args.length);
            for (i = 0; i < p_args.length; i++)
            {
                i_cmd.append(p_args[i]).append(' ');
            }
            if (pStaticTraceImpl.isDebugEnabled())
            {
                pStaticTraceImpl.debug(TRACE_PREFIX, "Executing process: ", i_cmd.toString(), "\"", p_filepath, "\"");
            }
        }
        final pExternalProcessResult i_result = i_process.exec(i_builder.start(), pStaticTraceImpl.isDebugEnabled(), pStaticTraceImpl.isDebugEnabled());
        if (pStaticTraceImpl.isDebugEnabled())
        {
            pStaticTraceImpl.debug(TRACE_PREFIX, "Executing process... Standard Output:");
            // m_outputLines and m_errorLines are read straight from the result and logged one line
            // each, tab-indented.
            for (final String i_line : i_result.m_outputLines)
            {
                pStaticTraceImpl.debug("\t", i_line);
            }
            pStaticTraceImpl.debug(TRACE_PREFIX, "Executing process... Error Output:");
            for (final String i_line : i_result.m_errorLines)
            {
                pStaticTraceImpl.debug("\t", i_line);
            }
            pStaticTraceImpl.debug(TRACE_PREFIX, "Executing process... Returned code: " + i_result.getReturnCode());
        }
        return i_result;
    }

    /**
     * Clears read-only, hidden and system attributes; exec appends the path as the last argument.
     */
    private static final String[] COMMAND_ATTRIB_R = new String[] { "attrib", "-R", "-H", "-S" };

    /**
     * Sets the hidden attribute; used by hideFile.
     */
    private static final String[] COMMAND_ATTRIB_PLUS_H = new String[] { "attrib", "+H" };

    /**
     * Clears the hidden attribute with attrib -H through pExternalProcess; a non-zero exit code or
     * an Exception is logged and not thrown.
     */
    public static void showFile(final File p_file, final boolean p_verbose)
    {
        final String i_path = p_file.getAbsolutePath();
        if (p_verbose && pStaticTraceImpl.isInfoEnabled())
        {
            pStaticTraceImpl.info(TRACE_PREFIX, "Remove hidden attribute on ", i_path);
        }
        pExternalProcess i_pr = new pExternalProcess();
        try
        {
            final pExternalProcessResult i_result = i_pr.exec(new String[] { "attrib", "-H", i_path }, false, false);
            if (i_result.getReturnCode() != 0)
            {
                if (pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to remove hidden attribute on ", i_path, ": ", i_result.toString());
                }
            }
        }
        catch (final Exception ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to remove hidden attribute on ", i_path, ex);
            }
        }
    }

    /**
     * Windows only: sets the hidden attribute through exec and COMMAND_ATTRIB_PLUS_H. Errors,
     * including a failure to start attrib, are logged and swallowed.
     */
    public static void hideFile(final File p_file, final boolean p_verbose)
    {
        final String i_path = p_file.getAbsolutePath();
        if (!pRuntime.isWindows())
        {
            if (pStaticTraceImpl.isDebugEnabled())
            {
                pStaticTraceImpl.debug(TRACE_PREFIX, "Set hidden attribute on ", i_path, ": Unsupported on this os");
            }
            return;
        }
        if (p_verbose && pStaticTraceImpl.isInfoEnabled())
        {
            pStaticTraceImpl.info(TRACE_PREFIX, "Set hidden attribute on ", i_path);
        }
        try
        {
            final pExternalProcessResult i_result = exec(COMMAND_ATTRIB_PLUS_H, i_path);
            if (i_result.getReturnCode() != 0)
            {
                if (pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to set hidden attribute on ", i_path, ": ", i_result.toString());
                }
            }
        }
        catch (final Throwable ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to set hidden attribute on ", i_path, ex);
            }
        }
    }

    /**
     * Clears only the read-only attribute, leaving hidden and system alone. With p_recursive set,
     * attrib gets path\*.* and /S, so it covers the files under p_file in all subfolders;
     * otherwise only p_file itself changes.
     */
    public static void setCanWrite(final File p_file, final boolean p_recursive, final boolean p_verbose)
    {
        final String i_path = p_file.getAbsolutePath();
        if (!pRuntime.isWindows())
        {
            if (pStaticTraceImpl.isDebugEnabled())
            {
                pStaticTraceImpl.debug(TRACE_PREFIX, "Remove read-only attribute on ", i_path, ": Unsupported on this os");
            }
            return;
        }
        if (p_verbose && pStaticTraceImpl.isInfoEnabled())
        {
            pStaticTraceImpl.info(TRACE_PREFIX, "Remove read-only attribute on ", i_path);
        }
        pExternalProcess i_pr = new pExternalProcess();
        try
        {
            pExternalProcessResult i_result = null;
            if (p_recursive)
            {
                i_result = i_pr.exec(new String[] { "attrib", "-R", i_path + "\\*.*", "/S" }, false, false);
            }
            else
            {
                i_result = i_pr.exec(new String[] { "attrib", "-R", i_path }, false, false);
            }
            if (i_result.getReturnCode() != 0)
            {
                if (pStaticTraceImpl.isErrorEnabled())
                {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to remove read-only attribute on ", i_path, ": ", i_result.toString());
                }
            }
        }
        catch (final Exception ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to remove read-only attribute on ", i_path, ex);
            }
        }
    }

    /**
     * Returns the first entry, in list order, that does not exist: a File is tested directly, a
     * pFileContainer through getFile. Entries of other types are skipped; a null list, an empty
     * one or one where everything exists gives null.
     */
    public static File getFirstNonExistentFile(List<?> p_files)
    {
        if (p_files != null)
        {
            final int i_len = p_files.size();
            for (int i = 0; i < i_len; i++)
            {
                Object i_file = p_files.get(i);
                if (i_file instanceof File && !((File) i_file).exists())
                {
                    return (File) i_file;
                }
                if (i_file instanceof pFileContainer)
                {
                    File i_hfile = ((pFileContainer) i_file).getFile();
                    if (!i_hfile.exists())
                    {
                        return i_hfile;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Mirror of getFirstNonExistentFile: the first existing File or container file wins, and null
     * means none was found or the list was null.
     */
    public static File getFirstExistentFile(List<?> p_files)
    {
        if (p_files != null)
        {
            final int i_len = p_files.size();
            for (int i = 0; i < i_len; i++)
            {
                Object i_file = p_files.get(i);
                if (i_file instanceof File && ((File) i_file).exists())
                {
                    return (File) i_file;
                }
                if (i_file instanceof pFileContainer)
                {
                    File i_hfile = ((pFileContainer) i_file).getFile();
                    if (i_hfile.exists())
                    {
                        return i_hfile;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Creation time in milliseconds from BasicFileAttributes; where the file system keeps no
     * creation time the value is implementation specific. An IOException, such as for a missing
     * file, is logged and yields 0.
     */
    public static long getCreationDate(final File p_file)
    {
        try
        {
            final BasicFileAttributes attr = Files.readAttributes(getPath(p_file), BasicFileAttributes.class);
            return attr.creationTime().toMillis();
        }
        catch (IOException ex)
        {
            if (pStaticTraceImpl.isWarningEnabled())
            {
                pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to get file creation date: ", p_file.getAbsolutePath(), ": ", ex.getMessage());
            }
            return 0L;
        }
    }

    /**
     * One builder per thread for resolveFile and extrapolateFileDrive, so concurrent calls never
     * share buffer contents; every use must clear it first.
     */
    private static final ThreadLocal<StringBuilder> m_data_sbuilder = new ThreadLocal<StringBuilder>()
    {
        @Override
        protected StringBuilder initialValue()
        {
            return new StringBuilder();
        }
    };

    /**
     * Joins the absolute path, last-modified time and length with '-': a missing /tmp/a.txt gives
     * /tmp/a.txt-0-0, since both File methods return 0 for a missing file. The buffer starts 20
     * characters over the path length, and each append returns the array to keep using, so any
     * growth done by append is not lost.
     */
    public static CharSequence getFileUUID(final File p_file)
    {
        final String i_path = p_file.getAbsolutePath();
        char[] i_result = new char[i_path.length() + 20];
        final int[] i_count = new int[1];
        i_result = pStringBuilderUtil.append(i_result, i_count, i_path);
        i_result = pStringBuilderUtil.append(i_result, i_count, '-');
        i_result = pStringBuilderUtil.append(i_result, i_count, p_file.lastModified());
        i_result = pStringBuilderUtil.append(i_result, i_count, '-');
        i_result = pStringBuilderUtil.append(i_result, i_count, p_file.length());
        return pStringBuilderUtil.toString(i_result, i_count);
    }

}
