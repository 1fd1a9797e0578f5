package tv.selridor.ptools.net;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * A URI with query parameters whose canonical form can be appended to a builder (e.g. as a cache key).
 */
public class pComplexURIAndQueryParameters extends pURIAndQueryParameters
{
	public pComplexURIAndQueryParameters(String p_uri)
	{
		super(p_uri);
	}

	/**
	 * Appends the canonical form: see {@link pURIAndQueryParameters#canonicalize()}.
	 */
	public void canonicalize(pBaseStringBuilder p_out)
	{
		p_out.append(canonicalize());
	}

	/**
	 * Appends the canonical form of a part of a text holding a URI.
	 */
	public static void canonicalize(pBaseStringBuilder p_out, String p_uri, int p_start, int p_end)
	{
		new pComplexURIAndQueryParameters(p_uri.substring(p_start, p_end)).canonicalize(p_out);
	}
}
