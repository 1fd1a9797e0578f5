package tv.selridor.ptools.net;

/**
 * The parameters of a URL query; see {@link pQueryParameters}.
 */
public class pDefaultQueryParameters extends pQueryParameters
{
	public pDefaultQueryParameters(String p_query)
	{
		super(p_query);
	}

	public pDefaultQueryParameters(String p_query, int p_start, int p_end)
	{
		super(p_query, p_start, p_end);
	}
}
