/*
 * Fetches images from a string, a URL, a local file or an image document into a target file, and
 * discards results that pImageUtil does not recognize as images. The string entry point tries a
 * local file first, then an image input stream from a provider, and then a URL, which goes to the
 * URL overload. The URL path takes a write lock on the target folder, then downloads through a
 * pHttpClient whose cache is purged whenever a cached or downloaded body is not an image. One
 * lazily created shared instance is handed out by getDefaultInstance.
 */
package tv.selridor.fwrk.desktop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pURIUtil;

public class pImagesDesktop extends pDesktop
{
    // Constantes
    public final static String TRACE_PREFIX = "Desktop";

    /**
     * Off by default, so checkValidFile deletes non-image results only when a caller's options set
     * this to true.
     */
    public final static pBooleanProperty DOWNLOAD_OPTION_CHECK_IMAGE
        = new pBooleanProperty("check.image.target.file", false);

    /**
     * Option presets for copying an image: image check and redating on, renaming and
     * location-based naming off.
     */
    public final static Map<String, Object> DOWNLOAD_OPTIONS_COPY_IMAGE = new HashMap<String, Object>(4);
    /**
     * Same four settings as the preset above, plus copy-readonly set to false, for five entries in
     * all.
     */
    public final static Map<String, Object> DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE = new HashMap<String, Object>(5);
    static
    {
        DOWNLOAD_OPTIONS_COPY_IMAGE.put(DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
        DOWNLOAD_OPTIONS_COPY_IMAGE.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
        DOWNLOAD_OPTIONS_COPY_IMAGE.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), false);
        DOWNLOAD_OPTIONS_COPY_IMAGE.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), false);

        DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE.put(DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
        DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
        DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), false);
        DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), false);
        DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE.put(pDesktop.DOWNLOAD_OPTION_COPY_READONLY.getName(), false);
    }

    // Singleton
    private static pImagesDesktop DEFAULT = null;

    // Constructeurs

    /**
     * Constructeur
     */
    private pImagesDesktop()
    {
        // User properties come from defaultUserProperties for the runtime class.
        super();

        // Affectation des propri√©t√©s utilisateur
        setUserProperties(pFrameworkObject.defaultUserProperties(getClass()));
    }

    // M√©thodes support
    public File downloadImage(Object p_user_context, String p_image_uris, File p_target, Map<String, Object> p_options) {

        // A string that pString.isValid rejects skips all three attempts and yields null.
        if (pString.isValid(p_image_uris)) {
            // 1. Essai fichier
            try {
                // A syntax error here is swallowed so that the stream and URL attempts still run.
                File i_file_doc = pURIUtil.getFile(p_image_uris);
                if (i_file_doc != null)
                    return download(p_user_context, i_file_doc, p_target, p_options);
            } catch (pURISyntaxException ex) {
            }

            // 2. Essai InputStream
            Object i_str = pObjectProviders.getDefaultInstance("stream.image.uri").toObject(p_image_uris);
            // Only an InputStream from the "stream.image.uri" provider is used; any other result
            // falls through to URL resolution.
            if (i_str instanceof InputStream)
                return download(p_user_context, (InputStream) i_str, p_target, p_options);

            // 3. Essai URL/String
            String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false). toString(p_image_uris);
            try {
                // If the resolver returns null, the raw string is parsed as the URL instead.
                return downloadImage(p_user_context, pURLUtil.create(i_uri == null ? p_image_uris : i_uri), p_target, p_options);
            } catch (MalformedURLException ex) {
                if (pStaticTraceImpl.isErrorEnabled())
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to download image: ", i_uri, ex);
                return null;
            }
        }

        // Impossible de t√©l√©charger
        return null;
    }

    /**
     * The whole download runs under the parent folder's write lock, which the finally block
     * releases on every return, including the null returns and the caught Throwable.
     */
    public File downloadImage(Object p_user_context, URL p_url, File p_file, Map<String, Object> p_options)
    {
        File i_parent = p_file.getParentFile();
        pFileReadWriteLock.pWriteLock i_file_lock = pFileReadWriteLock.getWriteLock(i_parent);

        pHttpClient i_client = null;
        try
        {
            pHttpClient.pRequestAndReply i_reply = null;

            // Trouver HttpClient
            Object i_http_client = p_options != null ? p_options.get("http.client"): null;
            // A client passed under "http.client" is reused as is; otherwise a new "default"
            // client gets "user.properties" from the options or the persistent properties of
            // pDesktop.
            if (i_http_client instanceof pHttpClient)
            {
                i_client = (pHttpClient) i_http_client;
            }
            else
            {
                i_client = new pHttpClient("default");

                Object i_user_props = p_options != null ? p_options.get("user.properties"): null;
                i_client.setUserProperties(
                    i_user_props instanceof pProperties

                    ? (pProperties) i_user_props
                    : pFilePersistentProperties.open(pDesktop.class)

                );
            }

            // Si invalide, l'annuler (DISPONIBLE)
            File i_body = i_client.getCached(p_url, null, null);
            // A cached body that is not an image is dropped from the cache before the download
            // below runs.
            if ((i_body != null) && !pImageUtil.isImageFile(i_body))
            {
                // Trace emplacement
                if (pStaticTraceImpl.isWarningEnabled())
                    pStaticTraceImpl.warn(TRACE_PREFIX, "Downloaded Image is invalid: ", p_url.toString());

                // Nettoyer le cache
                try
                {
                    i_client.deleteCached(p_url, null, null);
                }
                catch (Exception ex)
                {
                    // A failed cache purge is only printed; the download still goes ahead.
                    ex.printStackTrace();
                }
            }


            // T√©l√©charger le fichier
            synchronized (i_file_lock)
            {
                // V√©rifier le nom du target (‚öô duplication de code)
                p_file = rename(p_file, p_options);
                // rename may refuse the target, and that ends the download with null before any
                // request is made.
                if (p_file == null)
                    return null;

                // Trace destination
                if (pStaticTraceImpl.isInfoEnabled())
                    pStaticTraceImpl.info(TRACE_PREFIX, "Download into file: ", p_file.getAbsolutePath());

                // T√©l√©charger
                i_reply = i_client.download(p_url, null, null, p_file, pHttpClient.RELOAD.NEVER);
            }

            // Invalider si le fichier est invalide (ou si HTML ou XML)
            if (!pImageUtil.isImageFile(p_file))
            {
                // Trace emplacement
                if (pStaticTraceImpl.isWarningEnabled())
                {
                    // The file's text goes to the trace because a non-image body is often an HTML
                    // or XML error page.
                    pStaticTraceImpl.warn(TRACE_PREFIX, "Downloaded Image is invalid (after reload): ", p_url.toString());
                    pStaticTraceImpl.warn(TRACE_PREFIX, "Downloaded Image is invalid (after reload): ", invalidImageContentForTrace(p_file));
                }

                // Nettoyer le cache
                try
                {
                    // Both the cache entry and the local file are removed, so a later call neither
                    // sees nor reuses the bad body.
                    i_client.deleteCached(p_url, null, null);
                    pFileUtil.delete(p_file, false, false);
                    return null;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }


            // V√©rifier nom physique
            if (DOWNLOAD_OPTION_USE_LOCATION.getBoolean(p_options))
            {
                // D√©terminer le nom du fichier
                String i_filename =
                    pString.selectValid(

                        pHTTPMessageHeaderUtil.getContentDisposition_Filename(i_reply.getHTTPMessageHeader(), DOWNLOAD_OPTION_SECURITY_ENABLED.getBoolean(p_options)),
                        pFilenameUtil.basename(new pURIAndQueryParameters(p_url.toString()).getPath())
                    );

                // Si trouv√©, le t√©l√©charger
                if (pString.isValid(i_filename) && isInsideFolder(i_parent, new File(i_parent, i_filename)))
                {
                    // Only with the use-location option: the name is picked by pString.selectValid
                    // from the Content-Disposition filename and the basename of the URL path, and
                    // it is used only when it resolves inside the parent folder. For example, a
                    // header name of "../x.jpg" is refused.
                    File i_target = new File(i_parent, i_filename);
                    synchronized (i_file_lock)
                    {
                        // V√©rifier le nom du target (‚öô duplication de code)
                        i_target = rename(i_target, p_options);
                        // If rename refuses the new name, or the move below fails, the file keeps
                        // its first name and is returned by the fallback after the block.
                        if (i_target != null)
                        {
                            // Trace destination
                            if (pStaticTraceImpl.isInfoEnabled())
                                pStaticTraceImpl.info(TRACE_PREFIX, "Download into file: ", i_target.getAbsolutePath());

                            // D√©placer le fichier t√©l√©charg√© vers son nom final
                            if (pFileUtil.move(p_file, i_target, false, true))
                            {
                                // postDownload runs only for the file that is finally returned,
                                // whether moved or not.
                                postDownload(p_user_context, i_target, p_options);
                                return i_target;
                            }
                        }
                    }
                }
            }

            // Si rien, zut
            postDownload(p_user_context, p_file, p_options);
            return p_file;
        }
        catch (UnknownHostException ex)
        {
            // RAS
            if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to download ", p_url.toString(), " into file: ", p_file.getAbsolutePath(), ": Unknown host exception...");

            // An unknown host is traced without the stack trace; every other failure is traced
            // with it. Both return null.
            return null;
        }
        catch (Throwable ex)
        {
            // RAS
            if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to download ", p_url.toString(), " into file: ", p_file.getAbsolutePath(), ex);

            return null;
        }
        finally
        {
            i_file_lock.unlock();
        }
    }

    public File downloadImage(Object p_user_context, File p_source, File p_target, Map<String, Object> p_options)
    {
        // Local files go straight to download with no extra image check in this class.
        return download(p_user_context, p_source, p_target, p_options);
    }

    public File downloadImage(Object p_user_context, pImageURIDocument p_document, File p_target, Map<String, Object> p_options)
    {
        // A document backed by a local file is copied directly; otherwise its URI string goes
        // through the string overload and its three attempts.
        File i_file_doc = p_document.getFile();
        if (i_file_doc != null)
            return download(p_user_context, i_file_doc, p_target, p_options);

        return downloadImage(p_user_context, p_document.getURI().toString(), p_target, p_options);
    }

    /**
     * Returns p_file unchanged unless the check-image option is on and the file is not an image.
     * In that case the file is deleted and null is returned, even if the delete fails.
     */
    protected File checkValidFile(String p_source, File p_file, Map<String, Object> p_options)
    {
        // Invalider si le fichier est invalide (ou si HTML ou XML)
        if (DOWNLOAD_OPTION_CHECK_IMAGE.getBoolean(p_options) && !pImageUtil.isImageFile(p_file))
        {
            // Trace emplacement
            if (pStaticTraceImpl.isWarningEnabled())
            {
                pStaticTraceImpl.warn(TRACE_PREFIX, "Downloaded Image is invalid (after reload): ", p_source);
                pStaticTraceImpl.warn(TRACE_PREFIX, "Downloaded Image is invalid (after reload): ", invalidImageContentForTrace(p_file));
            }

            // Supprimer le fichier
            try
            {
                pFileUtil.delete(p_file, false, false);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            return null;
        }

        return p_file;
    }

    private static boolean isInsideFolder(File p_folder, File p_file)
    {
        try
        {
            // A null folder falls back to the canonical current working directory.
            String i_base = (p_folder != null ? p_folder : new File("")).getCanonicalPath();
            String i_path = p_file.getCanonicalPath();
            // The separator is appended so that a sibling whose name shares the prefix does not
            // count. With base "/data/img", the file "/data/img2/a.jpg" is tested against
            // "/data/img/" and gives false.
            return i_path.startsWith(i_base.endsWith(File.separator) ? i_base : i_base + File.separator);
        }
        catch (IOException ex)
        {
            // Paths that cannot be canonicalized count as outside the folder.
            return false;
        }
    }

    private String invalidImageContentForTrace(File p_file)
    {
        // Lire le contenu du fichier image
        try
        {
            // The whole file is read as text and passed through pExceptionUtil.safe before it goes
            // to the trace.
            String i_text = pUnix.readTextFile(p_file);

            // Rendre le texte s√ªr pour la trace
            return pExceptionUtil.safe(i_text);
        }
        catch (IOException ex)
        {
            // RAS
            if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to check image content file: ", p_file.getAbsolutePath(), ex);

            // A read failure is traced, and "?" is returned so the warning still prints.
            return "?";
        }
    }

    // M√©thodes sp√©cifiques
    /**
     * Retourne l'instance de base du pImagesDesktop.
     *
     * @return pImagesDesktop 
     */
    public synchronized static pImagesDesktop getDefaultInstance()
    {
        // The instance is created on first use; the synchronized method keeps concurrent first
        // callers from creating two.
        if (DEFAULT == null)
            DEFAULT = new pImagesDesktop();

        return DEFAULT;
    }
}
