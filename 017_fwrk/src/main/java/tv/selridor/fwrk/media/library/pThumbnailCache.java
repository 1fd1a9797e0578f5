/*
 * Keeps per-image dimension and last-modified records for thumbnail files in small property files,
 * and builds image reference strings from them. pSmallCache opens one .cfg file per store. The int
 * and long stores drop an entry when its value equals their default, so unknown ids read back as
 * that default. pDimensionCache pairs a width store with a height store, and the outer class holds
 * four of those plus a last-modified store. On construction, an empty or unmarked main store
 * triggers the subclass's fillup between loadStart and loadFinish on all five stores; update and
 * remove then keep the stores and the files on disk in step.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;

public abstract class pThumbnailCache implements java.io.Closeable {

    public static final String TRACE_PREFIX = "ThumbnailCache";

    /**
     * One persistent property file whose keys are image ids and whose values are decimal strings.
     */
    private static class pSmallCache
            implements java.io.Closeable {

        protected final tv.selridor.ptools.properties.pFilePersistentProperties m_props;

        public pSmallCache(java.io.File p_root_folder, String p_image_type, String p_type, String p_name)
                throws pIOException, pFileNotFoundException {
            super();
            // The file sits at root/imageType/type/name.cfg, e.g. root, "img", "movie",
            // "thumbnail-width" gives img/movie/thumbnail-width.cfg under root.
            java.io.File i_file = new java.io.File(p_root_folder, tv.selridor.ptools.lang.util.pStringUtil.concat(p_image_type, "/", p_type, "/", p_name, ".cfg"));
            m_props = tv.selridor.ptools.properties.pFilePersistentProperties.open(i_file);
        }
        @Override
        public void close() {
            tv.selridor.ptools.properties.pFilePersistentProperties.close(m_props);
        }
        public void remove(String p_id) {
            m_props.remove(p_id);
        }
        public int size() {
            return m_props.size();
        }
        /**
         * Sets the file's autosave property to "false" for a bulk load; loadFinish must follow to
         * set it back to "true".
         */
        public void loadStart() {
            m_props.setProperty(tv.selridor.ptools.properties.pFilePersistentProperties.PROP_AUTOSAVE, "false");
        }
        public void loadFinish() {
            m_props.setProperty(tv.selridor.ptools.properties.pFilePersistentProperties.PROP_AUTOSAVE, "true");
        }
    }

    private static interface pIntCache {

        int get(String p_id);
        void put(String p_id, int p_width);
        void remove(String p_id);
        int size();
    }

    /**
     * Int store with a fixed default that is returned for absent ids and is never written to the
     * file.
     */
    private static class pDefaultIntCache
            extends pSmallCache
            implements pIntCache {

        private final int m_data_default;

        public pDefaultIntCache(java.io.File p_root_folder, String p_image_type, String p_type, String p_name, int p_default)
                throws pIOException, pFileNotFoundException {
            super(p_root_folder, p_image_type, p_type, p_name);
            m_data_default = p_default;
        }

        @Override
        public int get(String p_id) {
            String i_value = m_props.getProperty(p_id);
            // A stored value that does not parse as base-10 also falls back to the default, e.g.
            // "abc" reads as the default.
            return (i_value==null) ? m_data_default : tv.selridor.ptools.lang.util.pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, m_data_default);
        }

        public void put(String p_id, int p_width) {
            // Writing the default removes the key instead. With default 600, put("7", 600) deletes
            // "7", and get("7") still returns 600.
            if (m_data_default == p_width)
                m_props.remove(p_id);
            else
                m_props.setProperty(p_id, tv.selridor.ptools.string.pString.toString(p_width));
        }
    }

    private static interface pLongCache {

        long get(String p_id);
        void put(String p_id, long p_width);
        void remove(String p_id);
        int size();
    }

    private static class pDefaultLongCache
            extends pSmallCache
            implements pLongCache {

        private final long m_data_default;

        /**
         * Uses -1 as the default, so an id with no recorded time reads as -1.
         */
        public pDefaultLongCache(java.io.File p_root_folder, String p_image_type, String p_type, String p_name)
                throws pIOException, pFileNotFoundException {
            this(p_root_folder, p_image_type, p_type, p_name, -1);
        }

        public pDefaultLongCache(java.io.File p_root_folder, String p_image_type, String p_type, String p_name, long p_default)
                throws pIOException, pFileNotFoundException {
            super(p_root_folder, p_image_type, p_type, p_name);
            m_data_default = p_default;
        }

        @Override
        public long get(String p_id) {
            String i_value = m_props.getProperty(p_id);
            // Same absent-or-unparseable fallback to the default as the int store.
            return (i_value==null) ? m_data_default : tv.selridor.ptools.lang.util.pLongUtil.parseLong(i_value, 0, i_value.length(), 10, m_data_default);
        }

        public void put(String p_id, long p_width) {
            if (m_data_default == p_width)
                m_props.remove(p_id);
            else
                m_props.setProperty(p_id, tv.selridor.ptools.string.pString.toString(p_width));
        }
    }

    /**
     * Width and height live in two files named name-width and name-height; the width file also
     * holds the validity marker under id "0".
     */
    public static class pDimensionCache
            implements java.io.Closeable {

        private final pDefaultIntCache m_cache_width;
        private final pDefaultIntCache m_cache_height;

        public pDimensionCache(java.io.File p_root_folder, String p_image_type, String p_type, String p_name, int p_default_width, int p_default_height)
                throws pIOException, pFileNotFoundException {
            super();
            m_cache_width = new pDefaultIntCache(p_root_folder, p_image_type, p_type, p_name.concat("-width"), p_default_width);
            m_cache_height = new pDefaultIntCache(p_root_folder, p_image_type, p_type, p_name.concat("-height"), p_default_height);
        }
        public int getWidth(String p_id) {
            return m_cache_width.get(p_id);
        }
        public int getHeight(String p_id) {
            return m_cache_height.get(p_id);
        }
        public void remove(String p_id) {
            m_cache_width.remove(p_id);
            m_cache_height.remove(p_id);
        }
        public void put(String p_id, int p_width, int p_height) {
            m_cache_width.put(p_id, p_width);
            m_cache_height.put(p_id, p_height);
        }
        public void close() {
            m_cache_width.close();
            m_cache_height.close();
        }
        /**
         * Counts width entries only, including the marker once written; ids whose width equals the
         * default are not counted.
         */
        public int size() {
            return m_cache_width.size();
        }
        public boolean isValid() {
            // The store counts as valid when id "0" holds width 100 in the width file.
            if (m_cache_width.get("0")==100)
                return true;
            return false;
        }
        public void markAsValid() {
            // Writes the marker; with the width default of -1 used by every store here, the value
            // 100 is stored explicitly.
            m_cache_width.put("0", 100);
        }
        /**
         * Called only by the outer class around fillup, and always paired with loadFinish.
         */
        protected void loadStart() {
            m_cache_width.loadStart();
            m_cache_height.loadStart();
        }
        protected void loadFinish() {
            m_cache_width.loadFinish();
            m_cache_height.loadFinish();
        }
    }

    /**
     * Main thumbnail dimensions; each dimension store uses width default -1, so a width of 0 or
     * less from getWidth means nothing is recorded for that id.
     */
    private final pDimensionCache m_cache_thumbnail;
    private final pDimensionCache m_cache_webp;
    private final pDimensionCache m_cache_300;
    private final pDimensionCache m_cache_300_webp;
    /**
     * Last-modified time of the source image per id, used as the version value in
     * getDefaultImageString.
     */
    private final pDefaultLongCache m_cache_lastmodified;

    public pThumbnailCache(java.io.File p_root_folder, String p_image_type, String p_type)
            throws pIOException, pFileNotFoundException {
        super();
        // Height default 600 means a height of exactly 600 is not stored yet still reads back as
        // 600; the 300 stores do the same with 300.
        m_cache_thumbnail = new pDimensionCache(p_root_folder, p_image_type, p_type, "thumbnail", -1, 600);
        m_cache_lastmodified = new pDefaultLongCache(p_root_folder, p_image_type, p_type, "thumbnail-lastmodified");
        m_cache_webp = new pDimensionCache(p_root_folder, p_image_type, p_type, "webp", -1, 600);
        m_cache_300 = new pDimensionCache(p_root_folder, p_image_type, p_type, "thumbnail-300", -1, 300);
        m_cache_300_webp = new pDimensionCache(p_root_folder, p_image_type, p_type, "webp-300", -1, 300);

        // check for initialisation
        if (( m_cache_thumbnail.size() < 1) || (!m_cache_thumbnail.isValid())) {
            // Every store gets loadStart before fillup and loadFinish after it, so whatever fillup
            // writes happens with autosave set to "false".
            m_cache_thumbnail.loadStart();
            m_cache_lastmodified.loadStart();
            m_cache_webp.loadStart();
            m_cache_300.loadStart();
            m_cache_300_webp.loadStart();
            fillup();
            m_cache_thumbnail.loadFinish();
            m_cache_lastmodified.loadFinish();
            m_cache_webp.loadFinish();
            m_cache_300.loadFinish();
            m_cache_300_webp.loadFinish();
            // The marker is written only if fillup recorded at least one thumbnail; otherwise the
            // next construction runs fillup again.
            if (m_cache_thumbnail.size() > 0)
                m_cache_thumbnail.markAsValid();
        }
    }
    public pDimensionCache getThumbnailCache() {
        return m_cache_thumbnail;
    }
    public pDimensionCache getWebpCache() {
        return m_cache_webp;
    }
    public pDimensionCache getThumbnail300Cache() {
        return m_cache_300;
    }
    public pDimensionCache getWebp300Cache() {
        return m_cache_300_webp;
    }
    @Override
    public void close() {
        m_cache_thumbnail.close();
        m_cache_lastmodified.close();
        m_cache_webp.close();
        m_cache_300.close();
        m_cache_300_webp.close();
    }
    /**
     * Supplies the thumbnail and webp file locations for an image when useThumbs is true.
     */
    public abstract tv.selridor.fwrk.plugin.pMediaPlugin.pFileListener_Thumbnails getThumbnailProvider();
    public abstract boolean useThumbs();
    /**
     * Called from the constructor, so it runs before any subclass field initialisers or
     * constructor body.
     */
    protected abstract void fillup();
    /**
     * Records dimensions for one image id: it finds or uses the thumbnail, measures it, records
     * webp and 300-pixel variants, and creates any that are missing.
     */
    public void update(String p_id, java.io.File p_img) {
        try {
            final tv.selridor.fwrk.plugin.pMediaPlugin.pFileListener_Thumbnails p_thumbnail_provider = getThumbnailProvider();
            final boolean p_thumbs = useThumbs();

            // look for thumbnail
            java.io.File i_thumb = (p_thumbs) ? p_thumbnail_provider.getThumbnailFile(p_img) : p_img;
            // No thumbnail file means nothing is recorded and no variants are made.
            if ((i_thumb==null) || (!i_thumb.exists()))
                return;

            // multiple scenarios
            java.awt.Dimension i_dim = tv.selridor.fwrk.img.pImageUtil.getImageDimension(i_thumb);
            // An unreadable or zero-sized image also aborts before any store is touched.
            if ((i_dim==null) || (i_dim.width<1) || (i_dim.height<1))
                return;
            // Without separate thumbs the image is its own thumbnail; if it is taller than 600,
            // saveToJPEG is called with 600 and the dimensions are measured again.
            if ((!p_thumbs) && (i_dim.height>600)) {
                // thumbnail too large, creating
                tv.selridor.fwrk.plugin.pMediaPlugin.saveToJPEG(p_img, p_img, p_img, 600);
                i_dim = tv.selridor.fwrk.img.pImageUtil.getImageDimension(i_thumb);
                if ((i_dim==null) || (i_dim.width<1) || (i_dim.height<1))
                    return;
            }
            // Stores the thumbnail's size but the source image's modification time.
            m_cache_thumbnail.put(p_id, i_dim.width, i_dim.height);
            m_cache_lastmodified.put(p_id, p_img.lastModified());

            // webp
            java.io.File i_thumb_webp = (p_thumbs) ? p_thumbnail_provider.getThumbnailFile_WEBP(p_img) : new java.io.File(p_img.getParent(), tv.selridor.ptools.util.pFilenameUtil.getNameNoExtension("", p_img, ".webp").toString());
            // The webp entry reuses the jpeg thumbnail's dimensions rather than measuring the
            // webp; a missing webp is converted from the thumbnail first.
            if ((i_thumb_webp!=null) && (i_thumb_webp.exists()))
                m_cache_webp.put(p_id, i_dim.width, i_dim.height);
            else if (i_thumb_webp!=null) {
                // create
                tv.selridor.fwrk.media.transcode.pTranscoderManager.convert(i_thumb, i_thumb_webp);
                m_cache_webp.put(p_id, i_dim.width, i_dim.height);
            }

            // other sizes
            if (!fillup300(p_id, p_img, i_thumb)) {
                // create both
                java.io.File i_thumb_300 = new java.io.File(i_thumb.getParent(), tv.selridor.ptools.util.pFilenameUtil.getNameNoExtension("", i_thumb, "-300.jpg").toString());
                // The 300 variants are named after the thumbnail, e.g. cover.jpg gives
                // cover-300.jpg and cover-300.webp in the same folder.
                tv.selridor.fwrk.plugin.pMediaPlugin.saveToJPEG(p_img, p_img, i_thumb_300, 300);
                i_thumb_webp = new java.io.File(i_thumb.getParent(), tv.selridor.ptools.util.pFilenameUtil.getNameNoExtension("", i_thumb, "-300.webp").toString());
                tv.selridor.fwrk.media.transcode.pTranscoderManager.convert(i_thumb_300, i_thumb_webp);
                // Runs again so the newly written files are measured and recorded.
                fillup300(p_id, p_img, i_thumb);
            }
        }
        catch(Throwable ex) {
           // Any failure is only logged, so the stores may be left partly updated for this id.
           if (tv.selridor.ptools.trace.pStaticTraceImpl.isErrorEnabled())
               tv.selridor.ptools.trace.pStaticTraceImpl.error(TRACE_PREFIX, "Failed to cache thumbnails for: ", p_img.getAbsolutePath(), ex);
        }
    }

    /**
     * Clears the id from all five stores and then deletes the derived files; the source image is
     * deleted only when p_delete_main is true.
     */
    public void remove(String p_id, java.io.File p_img, boolean p_delete_main) {
        try {
            final tv.selridor.fwrk.plugin.pMediaPlugin.pFileListener_Thumbnails p_thumbnail_provider = getThumbnailProvider();
            final boolean p_thumbs = useThumbs();
            m_cache_thumbnail.remove(p_id);
            m_cache_lastmodified.remove(p_id);
            m_cache_webp.remove(p_id);
            m_cache_300.remove(p_id);
            m_cache_300_webp.remove(p_id);
            java.io.File i_thumb = (p_thumbs) ? p_thumbnail_provider.getThumbnailFile(p_img) : p_img;
            // When thumbs are not used the thumbnail is the image itself, so it is deleted here
            // only when p_delete_main is set.
            if ((i_thumb!=null) && ((p_delete_main) || (!i_thumb.equals(p_img))))
                delete(i_thumb, false, false);
            delete((p_thumbs) ? p_thumbnail_provider.getThumbnailFile_WEBP(p_img) : new java.io.File(p_img.getParent(), tv.selridor.ptools.util.pFilenameUtil.getNameNoExtension("", p_img, ".webp").toString()), false, false);
            if (i_thumb!=null) {
                // The 300 variants are found by the same naming rule that update uses.
                delete(new java.io.File(i_thumb.getParent(), tv.selridor.ptools.util.pFilenameUtil.getNameNoExtension("", i_thumb, "-300.jpg").toString()), false, false);
                delete(new java.io.File(i_thumb.getParent(), tv.selridor.ptools.util.pFilenameUtil.getNameNoExtension("", i_thumb, "-300.webp").toString()), false, false);
            }
            if (p_delete_main)
                delete(p_img, false, false);
        }
        catch(Throwable ex) {
           if (tv.selridor.ptools.trace.pStaticTraceImpl.isErrorEnabled())
               tv.selridor.ptools.trace.pStaticTraceImpl.error(TRACE_PREFIX, "Failed to remove thumbnails for: ", p_img.getAbsolutePath(), ex);
        }
    }

    /**
     * Returns true when the -300.jpg file exists and is at least as new as the source image; it
     * records sizes only if the file can be measured. E.g. source time 2000 and -300.jpg time 1500
     * returns false, so update regenerates both files.
     */
    private boolean fillup300(String p_id, java.io.File p_img, java.io.File p_thumb) {
        java.io.File i_thumb = new java.io.File(p_thumb.getParent(), tv.selridor.ptools.util.pFilenameUtil.getNameNoExtension("", p_thumb, "-300.jpg").toString());
        if ((i_thumb!=null) && (i_thumb.exists()) && (i_thumb.lastModified()>=p_img.lastModified())) {
            java.awt.Dimension i_dim = tv.selridor.fwrk.img.pImageUtil.getImageDimension(i_thumb);
            if ((i_dim!=null) && (i_dim.width>0) && (i_dim.height>0)) {
                m_cache_300.put(p_id, i_dim.width, i_dim.height);
                // The -300.webp entry takes the -300.jpg's dimensions and is recorded only if that
                // file exists.
                i_thumb = new java.io.File(i_thumb.getParent(), tv.selridor.ptools.util.pFilenameUtil.getNameNoExtension("", p_thumb, "-300.webp").toString());
                if ((i_thumb!=null) && (i_thumb.exists()))
                    m_cache_300_webp.put(p_id, i_dim.width, i_dim.height);
            }
            return true;
        }
        return false;
    }

    /**
     * A null or missing file counts as success; otherwise the call goes to the default file
     * utility, and a thrown error is logged and gives false.
     */
    private static boolean delete(java.io.File p_file, boolean p_verbose, boolean p_recycle) {
        if (p_file==null)
            return true;
        if (!p_file.exists())
            return true;
        try {
            return tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle);
        }
        catch(Throwable ex) {
            if (tv.selridor.ptools.trace.pStaticTraceImpl.isErrorEnabled())
                tv.selridor.ptools.trace.pStaticTraceImpl.error(TRACE_PREFIX, "Failed to delete file: ", p_file.getAbsolutePath(), ex);
        }
        return false;
    }

    /**
     * Returns null unless the id has a positive thumbnail width. Otherwise it builds a
     * '|'-separated list of the jpeg reference with size and version, plus a suffix for each
     * variant whose width is positive.
     */
    public String getDefaultImageString(String p_id, String p_image_type, String p_type) {
        int w = getThumbnailCache().getWidth(p_id);
        if (w > 0) {
            // The folder is the numeric id divided by 1000, e.g. "12345" gives 12; an unparseable
            // id gives -1, and -1/1000 is 0 in Java.
            int i = tv.selridor.ptools.lang.util.pIntegerUtil.parseInteger(p_id, 10, -1);
            tv.selridor.ptools.lang.pBaseStringBuilder i_img = new tv.selridor.ptools.lang.pBaseStringBuilder(256);
            i_img.append(p_image_type);
            i_img.append('/');
            i_img.append(p_type);
            i_img.append('/');
            i_img.append(i/1000);
            i_img.append('/');
            i_img.append(p_id);
            // For id 12345 with sizes 400x600 and 200x300, time 1234567 and both webps present,
            // the result is
            // img/movie/12/12345.jpg?ow=400&oh=600&v=1234567|.webp|-300.jpg?ow=200&oh=300|-300.webp.
            i_img.append(".jpg?ow=");
            i_img.append(w);
            i_img.append("&oh=");
            i_img.append(getThumbnailCache().getHeight(p_id));
            i_img.append("&v=");
            i_img.append(m_cache_lastmodified.get(p_id));
            w = getWebpCache().getWidth(p_id);
            if (w > 0)
                i_img.append("|.webp");
            // The 300 jpeg part carries its own size; the webp parts carry no size.
            w = getThumbnail300Cache().getWidth(p_id);
            if (w > 0) {
                i_img.append("|-300.jpg?ow=");
                i_img.append(w);
                i_img.append("&oh=");
                i_img.append(getThumbnail300Cache().getHeight(p_id));
            }
            w = getWebp300Cache().getWidth(p_id);
            if (w > 0)
                i_img.append("|-300.webp");
            return i_img.toString();
        }
        return null;
    }
}
