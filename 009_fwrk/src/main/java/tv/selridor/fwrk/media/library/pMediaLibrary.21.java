package tv.selridor.fwrk.media.library;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder
        implements
        pHasBackup,
        pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl,
        pHasLastModified {

    private class pHandler_SetMetadata {

        private class pRunnable_AddValueToMetadata extends pRunnable_MediaLibrary {
        }

        protected class pRunnable_RemoveValueFromMetadata extends pRunnable_MediaLibrary {

            public pRunnable_RemoveValueFromMetadata(
                    Object[] m_targets,
                    pMediaUtil.METADATA_TYPE p_type,
                    Object[] p_values) {
                // Targets, type and values are passed together as one array in that order;
                // anything reading them back by position depends on that order.
                super(null, null, new Object[]{m_targets, p_type, p_values});
                // The title names only the targets, not the metadata type or the values.
                setTitle("Change metadata for " + pString.toString(m_targets));
            }
        }
    }
}
