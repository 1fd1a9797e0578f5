/*
 * Loads .properties resources from the class path into Properties objects. Names are built from a
 * class name, made absolute with a leading slash, and optionally extended by a suffix and a locale
 * language. The locale-specific file is tried first and the plain one second. Missing or
 * unreadable resources are logged and reported as null or false, except in loadFromResource, which
 * throws.
 */
package tv.selridor.ptools.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pLoadProperties
{
    public static final String TRACE_PREFIX = "Properties";

    private pLoadProperties() {}

    public static void loadFromResource(String p_filename, Properties p_props) throws Exception
    {
		// The path is resolved against this class, so a name without a leading "/" is looked up
		// under tv/selridor/ptools/util.
		URL url = pLoadProperties.class.getResource(p_filename);
		if (url == null)
		{
			throw new FileNotFoundException("Cannot find file in CLASSPATH: "+p_filename);
		}
		
		InputStream i_is = url.openStream();
		try
		{
			pPropertiesUtil.load(p_props,i_is);
		}
		finally
		{
			// Closes the stream whether or not loading failed.
			pCloseableUtil.close(i_is,TRACE_PREFIX,"resource file",p_filename);
		}
	}

	public static void loadFromResource(String p_filename) throws Exception
	{
		// Loads into the JVM system properties, so the keys become visible through
		// System.getProperty.
		loadFromResource(p_filename,System.getProperties());
	}

    public static pProperties loadProperties(Class<?> p_class)
    {
        pProperties i_props = loadProperties(p_class,Locale.getDefault());
        if (i_props != null)
        {
            return i_props;
        }

        // Fallback name without the language: tv.x.Foo becomes /tv/x/Foo.properties.
        String i_name = "/"+p_class.getName().replace('.','/')+".properties";
        return loadProperties(p_class,i_name);
    }

    public static boolean loadProperties(Properties p_props,Class<?> p_class)
    {
        if (loadProperties(p_props,p_class,Locale.getDefault()))
        {
            return true;
        }

        String i_name = "/"+p_class.getName().replace('.','/')+".properties";
        return loadProperties(p_props,p_class,i_name);
    }

    public static pProperties loadProperties(Class<?> p_class, Locale p_locale)
    {
        String i_lang = p_locale.getLanguage();
        // For tv.x.Foo and a locale with language "de", this is /tv/x/Foo.properties.de. When the
        // language is empty, the name equals the plain one, so the caller's fallback tries the
        // same path again.
        String i_name = "/"+p_class.getName().replace('.','/')+".properties"+(i_lang.length() > 0 ? ("."+i_lang) : "");
        return loadProperties(p_class,i_name);
    }

    public static boolean loadProperties(Properties p_props,Class<?> p_class, Locale p_locale)
    {
        String i_lang = p_locale.getLanguage();
        String i_name = "/"+p_class.getName().replace('.','/')+".properties"+(i_lang.length() > 0 ? ("."+i_lang) : "");
        return loadProperties(p_props,p_class,i_name);
    }

    public static pProperties loadProperties(Class<?> p_class,String p_path)
    {
        InputStream i_is = null;
        try
        {
            // The URL is fetched first to confirm the resource exists and to record its location
            // on the result.
            URL i_url = p_class.getResource(p_path);
            if (i_url != null)
            {
                i_is = p_class.getResourceAsStream(p_path);
                if (i_is != null)
                {
                    // The pProperties is built from the URL text before loading, and setURL
                    // records the URL itself afterwards.
                    pProperties i_props = new pProperties(i_url.toString());
                    pPropertiesUtil.load(i_props,i_is);

                    // The stream is closed here and the variable cleared, so on success the
                    // finally block has nothing left to close.
                    i_is.close();
                    i_is = null;

                    i_props.setURL(i_url);

                    if (pStaticTraceImpl.isDebugEnabled())
                    {
                        pStaticTraceImpl.debug(TRACE_PREFIX,"Sucessfully loaded property resource file: ",p_path);
                    }
                    return i_props;
                }
            }
            if (pStaticTraceImpl.isDebugEnabled())
            {
                pStaticTraceImpl.debug(TRACE_PREFIX,"Failed to find resource file: ",p_path);
            }
        }
        catch(IOException ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error(TRACE_PREFIX,"Failed to load resource file: ",p_path,ex);
            }
        }
        finally
        {
            pCloseableUtil.close(i_is,TRACE_PREFIX,"resource file",p_path);
        }

        // Reached when the resource is missing or an IOException occurred.
        return null;
    }

    public static boolean loadProperties(Properties p_props,Class<?> p_class,String p_path)
    {
        InputStream i_is = null;
        try
        {
            URL i_url = p_class.getResource(p_path);
            if (i_url != null)
            {
                i_is = p_class.getResourceAsStream(p_path);
                if (i_is != null)
                {
                    // Loads into the caller's object rather than a new one; the boolean reports
                    // whether a resource was found and read.
                    pPropertiesUtil.load(p_props,i_is);

                    i_is.close();
                    i_is = null;

                    if (pStaticTraceImpl.isDebugEnabled())
                    {
                        pStaticTraceImpl.debug(TRACE_PREFIX,"Sucessfully loaded property resource file: ",p_path);
                    }
                    return true;
                }
            }
            if (pStaticTraceImpl.isDebugEnabled())
            {
                pStaticTraceImpl.debug(TRACE_PREFIX,"Failed to find resource file: ",p_path);
            }
        }
        catch(IOException ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error(TRACE_PREFIX,"Failed to load resource file: ",p_path,ex);
            }
        }
        finally
        {
            pCloseableUtil.close(i_is,TRACE_PREFIX,"resource file",p_path);
        }

        return false;
    }

    public static pProperties loadPropertiesEx(Class<?> p_class, String p_append)
    {
        pProperties i_props = loadPropertiesEx(p_class,p_append,Locale.getDefault());
        if (i_props != null)
        {
            return i_props;
        }

        // A null suffix is treated as empty; with suffix "_x", tv.x.Foo falls back to
        // /tv/x/Foo_x.properties.
        String i_name = "/"+p_class.getName().replace('.','/')+(p_append != null ? p_append : "")+".properties";
        return loadProperties(p_class,i_name);
    }

    public static pProperties loadPropertiesEx(Class<?> p_class, String p_append, Locale p_locale)
    {
        String i_lang = p_locale.getLanguage();
        // The suffix goes before .properties and the language after it: /tv/x/Foo_x.properties.de
        // for language de.
        String i_name = "/"+p_class.getName().replace('.','/')+(p_append != null ? p_append : "")+".properties"+(i_lang.length() > 0 ? ("."+i_lang) : "");
        return loadProperties(p_class,i_name);
    }
}
