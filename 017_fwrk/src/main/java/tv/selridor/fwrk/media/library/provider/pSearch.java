package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;

import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.lang.util.pStringUtil;

public class pSearch
{
	private final String i_page; // search result page
	private int i_pos = 0;

	/**
	 * The results page is fetched once here, and all later URL lookups scan this copy.
	 */
	public pSearch(pBaseClient p_client, String i_q) throws MalformedURLException,Exception
	{
		i_page = pAPIClient.pAPIResponse.toString(p_client.invoke(pStringUtil.concat("https://www.google.com/search?q=",i_q,"&oq=",i_q,"&sourceid=chrome&ie=UTF-8")));
	}

	public void reset()
	{
		i_pos = 0; // init first search position
	}

	public String getNextURL(String i_url_prefix)
	{
		// Each call searches after the last match, so repeated calls return the next links in page
		// order.
		int i_pos2 = i_page.indexOf("a href=\"".concat(i_url_prefix),i_pos+1);
		if (i_pos2 > 0)
		{
			i_pos2 += "a href=\"".length(); // point to start URL
			int i_last = i_page.indexOf('"',i_pos2); // search end quote
			if (i_last > 0)
			{
				// The position is kept at the start of the URL, so the next search begins just
				// after it.
				i_pos = i_pos2; // set search position, i.e. def: start quote
				return i_page.substring(i_pos2,i_last); // get substring
			}
		}
		return null;
	}
}
