/*
 * Reads film details from My5 pages: the title from the og:title meta content, the year parsed
 * from the text of the element with class episode-title, a fixed "00:00" duration, and every page
 * counted as a movie. getTitle depends on getYear to strip the year from the title. Registration
 * under the configured hosts runs in the second static block, after the first has created the
 * shared client whose settings it reads.
 */
package tv.selridor.fwrk.media.library.provider;

import java.net.MalformedURLException;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHTMLUtil;

public class pMy5Media extends pProviderClient {

	public static final pConfigProperty PROP_API_URL_HOSTS = new pConfigProperty("api.(${ID}).url.hosts", "www.my5.tv", true, true, true, false);

	protected static pBaseClient m_data_default_client;
	static {
		m_data_default_client = new pBaseClient();
		m_data_default_client.setUserProperties(pMy5Media.class);
	}

	static {
		pMy5Media i_root;

		i_root = new pMy5Media(null);
		pProviderClient.register(i_root);
		pProviderClient.registerForHosts(m_data_default_client.getConfigHandler().getString(PROP_API_URL_HOSTS), i_root);
	}

	public pMy5Media(String p_url)
	{
		super(p_url);
	}
	public pMy5Media(String p_url, String p_body)
	{
		super(p_url, p_body);
	}
	@Override
	public pBaseClient getAPIClient()
	{
		return m_data_default_client;
	}

	@Override
	public String getTitle()
	throws MalformedURLException, Exception
	{
		loadBody();

		String i_title;

		i_title = pString.valueOf(pHTMLUtil.getElementAttributeByAttribute(getBody(), 0, "property", "og:title", "content"), null);
		if (pString.isValid(i_title))
		{
			// The channel suffix trails the year, so it is removed first: "Film (1999) - Channel
			// 5" becomes "Film (1999)", then "Film" when getYear returns 1999.
			final String TITLE_SUFFIX = " - Channel 5";

			if (i_title.endsWith(TITLE_SUFFIX))
				i_title = pString.trim(i_title, 0, i_title.length()-TITLE_SUFFIX.length());

			String i_year;

			// When getYear returns null, append writes "null", so only a title ending in " (null)"
			// is trimmed.
			i_year = new StringBuilder(" (").append(getYear()).append(')').toString();
			if (i_title.endsWith(i_year))
				return pString.trim(i_title, 0, i_title.length()-i_year.length());
			else
				return i_title;
		}
		return null;
	}
	@Override
	public String getYear()
	throws MalformedURLException, Exception
	{
		loadBody();

		CharSequence c;

		c = pHTMLUtil.getElementValueByAttribute(getBody(), 0, "class", "episode-title");
		if (pString.isValid(c))
		{
			return parseYear(c, 0, c.length());
		}
		return null;
	}

	@Override
	public String getDuration()
	throws MalformedURLException, Exception
	{
		return "00:00";
	}
	@Override
	public boolean isTVShow()
	throws MalformedURLException, Exception
	{
		return false;
	}
	@Override
	public String getProvider()
	{
		return "my5";
	}
	@Override
	public pProviderClient create(String p_url)
	{
		return new pMy5Media(p_url);
	}
}
