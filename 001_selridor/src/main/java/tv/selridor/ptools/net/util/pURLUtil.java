package tv.selridor.ptools.net.util;

import java.net.MalformedURLException;
import java.net.URL;

import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHashSetUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pURLUtil
{
	
	private pURLUtil()
	{
		
	}
	
	/**
	 * The charset encoding runs first, and its output is then passed to pPattern.replaceHash with
	 * "%23".
	 */
	public static String encode(String url)
	{
		url = pURLEncoder.encode(url,pUseEncoding.CHARSET_UTF_8);
		return pPattern.replaceHash(url,"%23");
	}
	
	/**
	 * Throws on the first '\0' found; an empty string passes.
	 */
	public static void checkNullBytes(String str)
	{
		int len = str.length();
		for( int i = 0; i < len; i++ ) if( str.charAt(i) == '\0' ) throw new IllegalArgumentException("Null byte injection: "+pExceptionUtil.safe(str));	
	}
	/**
	 * Here len is an exclusive end index, not a count, because the loop runs from offset while i <
	 * len; offset >= len is rejected before scanning.
	 */
	public static void checkNullBytes(String str, int offset, int len)
	{
		if( offset >= len ) throw new NumberFormatException("Incorrect offset "+offset+" and len "+len);
		for( int i = offset; i < len; i++ ) if( str.charAt(i) == '\0' ) throw new IllegalArgumentException("Null byte injection: "+pExceptionUtil.safe(str,offset,len));
	}

	// Interned host names, so equal hosts share one String instance
	private static final pHashSetUtil.pSmallHashSet_CharSequence HOSTS = new pHashSetUtil.pSmallHashSet_CharSequence();
	private static String createHost(String uri, int from, int to)
	{
		// The lock makes the lookup and the add one step across threads. After adding, the host is
		// read back so the caller gets the String held in HOSTS.
		synchronized(HOSTS)
		{
			String host = HOSTS.get(uri,from,to);
			if( host == null )
			{
				HOSTS.add(uri,from,to);
				host = HOSTS.get(uri,from,to);
			}
			return host;
		}
	}
	
	/**
	 * Only the authority, between the scheme and the first slash, is scanned.
	 */
	private static boolean hasQueryOrFragment(String uri, int from, int to)
	{
		for( int i = from; i < to; i++ ) if( uri.charAt(i) == '?' || uri.charAt(i) == '#' ) return true;
		return false;
	}
	
	public static URL create(String uri) throws MalformedURLException
	{
		if( uri.startsWith("http://") )
		{
			int slash = uri.indexOf('/',"http://".length());
			if( slash > 0 && !hasQueryOrFragment(uri,"http://".length(),slash) )
			{
				int colon = pString.indexOf(uri,':',"http://".length(),slash);
				if( colon <= 0 )
					return new URL("http",createHost(uri,"http://".length(),slash),uri.substring(slash));
				else
				{
					int port = pIntegerUtil.parseInt(uri,colon+1,slash,10,-1);
					if( port > 0 )
						return new URL("http",createHost(uri,"http://".length(),colon),port,uri.substring(slash));
				}
			}
		}
		else if( uri.startsWith("https://") )
		{
			int slash = uri.indexOf('/',"https://".length());
			if( slash > 0 && !hasQueryOrFragment(uri,"https://".length(),slash) )
			{
				int colon = pString.indexOf(uri,':',"https://".length(),slash);
				if( colon <= 0 )
					return new URL("https",createHost(uri,"https://".length(),slash),uri.substring(slash));
				else
				{
					int port = pIntegerUtil.parseInt(uri,colon+1,slash,10,-1);
					if( port > 0 )
						return new URL("https",createHost(uri,"https://".length(),colon),port,uri.substring(slash));
				}
			}
		}
		return new URL(uri);
	}
	/**
	 * Works like create(String) but only on uri[from, to). The path is cut at to.
	 */
	public static URL create(String uri, int from, int to) throws MalformedURLException
	{
		if( pString.startsWith(uri,from,to,"http://") )
		{
			int slash = pString.indexOf(uri,'/',from+"http://".length(),to);
			if( slash > 0 && !hasQueryOrFragment(uri,from+"http://".length(),slash) )
			{
				int colon = pString.indexOf(uri,':',from+"http://".length(),slash);
				if( colon <= 0 )
					return new URL("http",createHost(uri,from+"http://".length(),slash),uri.substring(slash,to));
				else
				{
					int port = pIntegerUtil.parseInt(uri,colon+1,slash,10,-1);
					if( port > 0 )
						return new URL("http",createHost(uri,from+"http://".length(),colon),port,uri.substring(slash,to));
				}
			}
		}
		else if( pString.startsWith(uri,from,to,"https://") )
		{
			int slash = pString.indexOf(uri,'/',from+"https://".length(),to);
			if( slash > 0 && !hasQueryOrFragment(uri,from+"https://".length(),slash) )
			{
				int colon = pString.indexOf(uri,':',from+"https://".length(),slash);
				if( colon <= 0 )
					return new URL("https",createHost(uri,from+"https://".length(),slash),uri.substring(slash,to));
				else
				{
					int port = pIntegerUtil.parseInt(uri,colon+1,slash,10,-1);
					if( port > 0 )
						return new URL("https",createHost(uri,from+"https://".length(),colon),port,uri.substring(slash,to));
				}
			}
		}
		return new URL(pString.substring(uri,from,to));
	}
}
