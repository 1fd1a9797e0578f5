/*
 * Places backup folders for a source with an ID under the configuration folder: a staging area
 * backup/<id>/next/content and stamped runs backup/<id>/<yyyyMMddHHmmss>, each holding a
 * backup.cfg file and a content subfolder. createBackupFolder turns any staging folder into a new
 * stamped run, records the source ID, a random backup UUID and the time in backup.cfg, and returns
 * that run's content folder. completedBackup must be given that same content folder, because it
 * edits the backup.cfg in its parent to mark the run as done.
 */
package tv.selridor.fwrk.backup;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUUIDUtil;

public class pBackupManager implements Serializable
{
    private static final long serialVersionUID = -7328645956252804933L;

    public static final String TRACE_PREFIX = "BackupManager";
    
    /**
     * Built lazily by getDefaultInstance, whose synchronized modifier keeps concurrent first calls
     * down to a single instance.
     */
    private static pBackupManager DEFAULT;
    /**
     * Resolved once, when the class loads; every backup path is built beneath it.
     */
    private static final File m_file_root = pConfigUtil.getConfFolder();

    /**
     * SimpleDateFormat keeps mutable state, so createBackupFolder formats under a lock on this
     * object; the 14-digit stamp sorts in time order.
     */
    private final SimpleDateFormat m_format_date = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * create the default backup manager instance<br/>
     * 
     * @return <CODE>pBackupManager</CODE> created instance<br/>
     */
    public static synchronized pBackupManager getDefaultInstance()
    {
        if (DEFAULT == null)
        {
            DEFAULT = new pBackupManager();
        }
        return DEFAULT;
    }

    /**
     * @param p_tobackup
     * @return
     */
    public File getNextBackupFolder(pHasID p_tobackup)
    {
        // For ID "docs" this gives <conf>/backup/docs/next/content; nothing is created on disk
        // here.
        return new File(m_file_root, pStringUtil.concat("backup/", p_tobackup.getID(), "/next/content"));
    }

    /**
     * @param p_tobackup
     * @return
     */
    public File createNextBackupFolder(pHasID p_tobackup)
    {
        File i_folder = getNextBackupFolder(p_tobackup);
        i_folder.mkdirs();
        return i_folder;
    }

    /**
     * @param p_tobackup
     * @return
     * @throws Throwable
     */
    public File createBackupFolder(pHasID p_tobackup) throws Throwable
    {
        // A single timestamp feeds both the folder name and backup.date, so the two always agree.
        Date i_now = pDateUtil.getThreadLocal(System.currentTimeMillis());
        String i_stamp;
        synchronized (m_format_date) { i_stamp = m_format_date.format(i_now); }
        File i_folder = new File(m_file_root, pStringUtil.concat("backup/", p_tobackup.getID(), "/", i_stamp));
        File i_nfolder = getNextBackupFolder(p_tobackup);
        if (i_nfolder.exists() && i_nfolder.isDirectory())
        {
            // The whole next folder is renamed, not its content child, so the staged files end up
            // in <stamp>/content.
            i_nfolder = i_nfolder.getParentFile();

            pFileUtil.getDefaultInstance().rename(i_nfolder, i_folder);
            boolean i_rename = true;
            if (i_rename && pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "Renaming folder ", i_nfolder.getAbsolutePath(), " into ", i_folder.getName());
        }

        pFilePersistentProperties i_props = pFilePersistentProperties.open(new File(i_folder, "backup.cfg"));
        i_props.setProperty("backup.source.id", p_tobackup.getID());
        i_props.setProperty("backup.id", pUUIDUtil.toString(UUID.randomUUID()));
        i_props.setProperty("backup.date", pString.toString(i_now.getTime()));
        pFilePersistentProperties.close(i_props);

        // After a rename the content folder already exists; otherwise mkdir makes it as a child of
        // the run folder.
        i_folder = new File(i_folder, "content");
        i_folder.mkdir();
        return i_folder;
    }

    /**
     * @param p_backup_folder
     */
    public void completedBackup(File p_backup_folder)
    {
        completedBackup(p_backup_folder, null);
    }

    /**
     * @param p_backup_folder
     * @param p_props
     */
    public void completedBackup(File p_backup_folder, String[] p_props)
    {
        // The parent of the content folder is the stamped run folder, where createBackupFolder
        // wrote backup.cfg.
        String i_parent = p_backup_folder.getParent();
        pFilePersistentProperties i_props = pFilePersistentProperties.open(new File(i_parent, "backup.cfg"));
        i_props.setProperty("backup.completed", String.valueOf(true));
        if (p_props != null)
        {
            // p_props holds key/value pairs
            for (int i=0 ; i<p_props.length ; i+=2)
            {
                // For example, {"a","1","b","2"} sets a=1 and b=2; an odd-length array reads past
                // its end at the last key.
                i_props.setProperty(p_props[i], p_props[i+1]);
            }
        }
        pFilePersistentProperties.close(i_props);
    }
}
