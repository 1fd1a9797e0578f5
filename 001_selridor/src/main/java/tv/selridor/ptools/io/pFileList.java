/*
 * Collects distinct files in insertion order and keeps two running totals: the sum of file lengths
 * and the number of hidden files. Hidden files can be skipped. addFile and removeFile update the
 * set, a per-file length map and a hidden-file set together. Because of this, removal subtracts
 * exactly what adding counted, even if the file changed on disk in between. getFile reads through
 * an array snapshot that is rebuilt lazily after each change. m_files stays null until the first
 * file is added, and every reader treats null as empty.
 */
package tv.selridor.ptools.io;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.filechooser.FileFilter;

import tv.selridor.ptools.util.pFileUtil;

public class pFileList implements Cloneable
{
    private LinkedHashSet<File> m_files;
    /**
     * A snapshot of m_files for indexed access. It is set to null on every add and remove and
     * rebuilt by the next getFile.
     */
    private File[]              m_files_array;
    /**
     * Total of File.length values taken when each file was added. A missing file adds 0, because
     * File.length returns 0 for it.
     */
    private double              m_totalSize = 0.0d;
    private int                 m_hiddenFileCount = 0;
    private final HashMap<File, Long> m_lengths = new HashMap<File, Long>();
    /**
     * Remembers which files were counted as hidden, so removeFile decrements m_hiddenFileCount
     * only for them.
     */
    private final HashSet<File> m_hiddenFiles = new HashSet<File>();

    public pFileList()
    {
    }

    public pFileList(final File p_file)
    {
        addFile(p_file, true);
    }

    /**
     * Duplicates in the array are kept once. With p_addHiddenFile false, hidden entries are
     * dropped.
     */
    public pFileList(final File[] p_files, final boolean p_addHiddenFile)
    {
        if (p_files == null || p_files.length <= 0)
            return;

        m_files = new LinkedHashSet<File>(p_files.length);

        for (File i_file : p_files)
        {
            addFile(i_file, p_addHiddenFile);
        }
    }

    public pFileList(final Iterable<File> p_files, final boolean p_addHiddenFile)
    {
        if (p_files == null)
            return;

        for (Iterator<File> i_iterator = p_files.iterator(); i_iterator.hasNext();)
        {
            addFile(i_iterator.next(), p_addHiddenFile);
        }
    }

    public double getTotalSize()
    {
        return m_totalSize;
    }

    public File getFile(final int i)
    {
        if (m_files != null)
        {
            // The array is built once, so repeated indexed calls stay cheap until the next change.
            // With three files, getFile(3) returns null, while getFile(-1) throws
            // ArrayIndexOutOfBoundsException.
            if (m_files_array == null) m_files_array = m_files.toArray(pFileUtil.FILES_EMPTY_ARRAY);
            if (i < m_files_array.length)
                return m_files_array[i];
        }
        return null;

    }

    public int getFileCount()
    {
        if (m_files != null) return m_files.size();
        return 0;
    }

    public int getHiddenFileCount()
    {
        return m_hiddenFileCount;
    }

    public File[] toArray()
    {
        return m_files != null ? m_files.toArray(pFileUtil.FILES_EMPTY_ARRAY) : pFileUtil.FILES_EMPTY_ARRAY;
    }

    /**
     * A null filter, or an empty list, returns every file through toArray().
     */
    public File[] toArray(final FileFilter p_filter)
    {
        if (p_filter != null && m_files != null)
        {
            ArrayList<File> i_filtered = new ArrayList<File>(m_files.size());

            File i_file;
            for (Iterator<File> i_iterator = m_files.iterator(); i_iterator.hasNext();)
            {
                i_file = i_iterator.next();
                if (p_filter.accept(i_file)) i_filtered.add(i_file);
            }

            return i_filtered.toArray(pFileUtil.FILES_EMPTY_ARRAY);
        }
        else
            return this.toArray();
    }

    /**
     * Same as the Swing FileFilter overload, but for java.io.FileFilter; files keep the list's
     * order.
     */
    public File[] toArray(final java.io.FileFilter p_filter)
    {
        if (p_filter != null && m_files != null)
        {
            ArrayList<File> i_filtered = new ArrayList<File>(m_files.size());

            File i_file;
            for (Iterator<File> i_iterator = m_files.iterator(); i_iterator.hasNext();)
            {
                i_file = i_iterator.next();
                if (p_filter.accept(i_file)) i_filtered.add(i_file);
            }

            return i_filtered.toArray(pFileUtil.FILES_EMPTY_ARRAY);
        }
        else
            return this.toArray();
    }

    public void addFile(final File p_file, final boolean p_addHiddenFile)
    {
        if (p_file == null) return;
        // Membership uses File.equals, which compares path strings, so "a" and "./a" are kept as
        // two entries.
        if (m_files != null && m_files.contains(p_file)) return;
        if (!p_addHiddenFile && p_file.isHidden()) return;

        if (m_files == null) m_files = new LinkedHashSet<File>();
        m_files.add(p_file);
        m_files_array = null;
        // The length is stored per file, because File.length can change later and removeFile must
        // undo the same amount.
        final long i_length = p_file.length();
        m_totalSize += i_length;
        m_lengths.put(p_file, i_length);
        if (p_file.isHidden()) { m_hiddenFileCount++; m_hiddenFiles.add(p_file); }
    }

    public void removeFile(final File p_file)
    {
        if (p_file == null) return;
        // remove returns false for a file that is not in the list, so totals are left untouched.
        if (m_files != null && m_files.remove(p_file))
        {
            m_files_array = null;
            // The length subtracted is the value counted when the file was added.
            final Long i_length = m_lengths.remove(p_file);
            if (i_length != null) m_totalSize -= i_length;
            if (m_hiddenFiles.remove(p_file)) m_hiddenFileCount--;
        }
    }

    /**
     * Lists are equal only with the same files in the same order. Two empty lists are equal.
     */
    public boolean equals(final Object p_obj)
    {
        // Walks this list in order and compares each file with the other list's getFile at the
        // same index. Because getFileCount treats a null set as 0, a never-filled list equals an
        // emptied one.
        if (p_obj != null && p_obj instanceof pFileList)
        {
            final int i_count = this.getFileCount();

            if (((pFileList)p_obj).getFileCount() == i_count)
            {
                if (i_count <= 0) return true;

                if (m_files != null)
                {
                    int i = 0;
                    for (Iterator<File> i_iterator = m_files.iterator(); i_iterator.hasNext();)
                    {
                        if (!i_iterator.next().equals(((pFileList)p_obj).getFile(i)))
                            return false;
                        
                        i++;
                    }

                    return true;
                }
                else
                    return true;
            }
        }
        return false;
    }

    /**
     * Only the first file is hashed. Lists that are equal share the same first file, so they get
     * the same hash; an empty list gives 0.
     */
    public int hashCode()
    {
        if (m_files != null && m_files.size() >= 1)
        {
            final File i_file = m_files.iterator().next();
            return i_file.hashCode();
        }
        else
            return 0;
    }

    /**
     * The copy is built from the same files with hidden files allowed, so none are dropped.
     * Lengths are read again from disk, so the copy's total size can differ from this list's.
     */
    public Object clone() throws CloneNotSupportedException
    {
        super.clone();
        return new pFileList(m_files, true);
    }
}
