/*
 * Holds fixed product and version strings for this XML package, with a command-line entry that
 * prints them.
 */
package tv.selridor.xml;

import java.io.Serializable;

import tv.selridor.ptools.lang.util.pStringUtil;

public final class pVersion implements Serializable {

	private static final long serialVersionUID = 2295284953762451531L;

	private static final String VERSION = "0.2.4 (13/05/2016)";
	private static final String PRODUCT = "tv.selridor.pXml";

	private pVersion() {
		super();
	}

	public static final String getVersion() {
		return VERSION;
	}
	
	/**
	 * Cuts VERSION at its first space, dropping the parenthesised suffix. This relies on VERSION
	 * containing a space, because indexOf would otherwise return -1 and substring would throw.
	 */
	public static final String getShortVersion() {
		return VERSION.substring(0, VERSION.indexOf(' ', 0));
	}

	public static final String getProduct() {
		return PRODUCT;
	}

	public static void main(String p_args[]) {

		System.out.println(pStringUtil
				.concat(getProduct(), "", getVersion()));
	}
}
