/*
 * Pairs an ID, held by the pDefaultHasID base, with a data folder and implements the pBackup
 * contract, so the ID can key the folders that pBackupManager lays out.
 */
package tv.selridor.fwrk.backup;

import java.awt.Component;
import java.io.File;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.event.pErrorEventHandler;

public class pBackup_Folder extends pDefaultHasID implements pBackup
{
    public static final String TRACE_PREFIX = "BackupFolder";
    /**
     * Set once by the constructor and returned unchanged by getFolder.
     */
    private File m_data_folder;
    /**
     * @param p_id
     * @param p_folder
     */
    public pBackup_Folder(String p_id, File p_folder)
    {
        super(p_id);
        m_data_folder = p_folder;
    }
    /**
     * @return the folder
     */
    public File getFolder()
    {
        return m_data_folder;
    }
    /**
     * {@inheritDoc}
     */
    public void backup(Component p_owner, pErrorEventHandler p_error_handler)
    {
        
    }
}
