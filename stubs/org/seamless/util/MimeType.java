/*
 * Stand-in for the seamless-util library's class org.seamless.util.MimeType (a dependency of the
 * Cling UPnP library; no package registry serves it). Written from its callers
 * (tv.selridor.fwrk.media.dlna.pDirectoryService and the Cling stand-in's Res/ProtocolInfo), with
 * only the members they call: a parsed "type/subtype;name=value" media type, equal to another one
 * of the same type, subtype and parameters (type and subtype compared without case).
 */
package org.seamless.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class MimeType
{
	private final String type;

	private final String subtype;

	private final Map<String, String> parameters;

	private MimeType(final String type, final String subtype, final Map<String, String> parameters)
	{
		this.type = type;
		this.subtype = subtype;
		this.parameters = Collections.unmodifiableMap(parameters);
	}

	/**
	 * Parses "type/subtype" with optional ";name=value" parameters (values may be quoted).
	 *
	 * @throws IllegalArgumentException when the string has no "type/subtype" part
	 */
	public static MimeType valueOf(final String s) throws IllegalArgumentException
	{
		if(s == null) throw new IllegalArgumentException("Null MIME type");
		final String[] parts = s.split(";");
		final String main = parts[0].trim();
		final int slash = main.indexOf('/');
		if((slash <= 0) || (slash == main.length() - 1) || (main.indexOf('/', slash + 1) >= 0))
			throw new IllegalArgumentException("Invalid MIME type: " + s);
		final Map<String, String> params = new LinkedHashMap<String, String>();
		for(int i = 1; i < parts.length; i++)
		{
			final String p = parts[i].trim();
			if(p.isEmpty()) continue;
			final int eq = p.indexOf('=');
			if(eq <= 0) throw new IllegalArgumentException("Invalid MIME type parameter: " + p);
			String v = p.substring(eq + 1).trim();
			if((v.length() >= 2) && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
			params.put(p.substring(0, eq).trim().toLowerCase(Locale.ROOT), v);
		}
		return new MimeType(main.substring(0, slash).trim(), main.substring(slash + 1).trim(), params);
	}

	@Override
	public boolean equals(final Object o)
	{
		if(this == o) return true;
		if(!(o instanceof MimeType)) return false;
		final MimeType m = (MimeType)o;
		return type.equalsIgnoreCase(m.type) && subtype.equalsIgnoreCase(m.subtype) && parameters.equals(m.parameters);
	}

	@Override
	public int hashCode()
	{
		return (type.toLowerCase(Locale.ROOT).hashCode() * 31 + subtype.toLowerCase(Locale.ROOT).hashCode()) * 31 + parameters.hashCode();
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(type).append('/').append(subtype);
		for(final Map.Entry<String, String> e : parameters.entrySet())
		{
			sb.append(';').append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
