/*
 * Static helpers for pMetadata that set one side of its dimension, parse boolean, channel-count
 * and bit-rate text, and read typed values with defaults. Null metadata or text that cannot be
 * parsed yields the default or zero.
 */
package tv.selridor.fwrk.media.data.util;

import java.awt.Dimension;

import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pMetadataUtil {
	public static final String TRACE_PREFIX = "MetadataUtil";
	
	public static final pMetadata[] OBJECT_EMPTY_ARRAY = new pMetadata[0];
	
	private pMetadataUtil() {
		
	}
	
	public static void setWidth(pMetadata p_data,int p_width) {
		Dimension								i_dim;
		
		if (p_data==null)
			return;
		// An existing Dimension is changed in place and passed back to setDimension; with none,
		// the other side starts at 0, so setWidth(m,640) on empty metadata gives 640x0.
		i_dim	= p_data.getDimension();
		if (i_dim==null)
			p_data.setDimension(new Dimension(p_width,0));
		else {
			i_dim.width	= p_width;
			p_data.setDimension(i_dim);
		}
	}
	public static void setHeight(pMetadata p_data,int p_height) {
		Dimension								i_dim;
		
		if (p_data==null)
			return;
		i_dim	= p_data.getDimension();
		if (i_dim==null)
			p_data.setDimension(new Dimension(0,p_height));
		else {
			i_dim.height	= p_height;
			p_data.setDimension(i_dim);
		}
	}
	
	public static boolean parseMetadataTrackDefault(String p_value) {
		return pBooleanUtil.convert(p_value);
	}
	
	public static boolean parseMetadataTrackForced(String p_value) {
		return pBooleanUtil.convert(p_value);
	}
	
	public static int parseMetadataChannels(String p_value) {
		if (!pString.isValid(p_value))
			return 0;
		// Parses the whole string in base 10, with 0 passed as the parser's fallback.
		return pIntegerUtil.parseInt(p_value,0,p_value.length(),10,0);
	}
	
	public static double parseMetadataBitRate(String p_value) {
		double									i_unit;
		Double									i_a;
		
		if (!pString.isValid(p_value))
			return 0;
		try {
			i_unit	= 1;
			// Suffixes match case-insensitively and each pair has equal length, so one subtraction
			// strips either form; "5 Mbps" becomes "5 ", is trimmed to "5" and returns 5,000,000.
			// Text without a suffix is used with a factor of 1.
			if ( pString.endsWithIgnoreCase(p_value,"kbps")||pString.endsWithIgnoreCase(p_value,"kb/s")) {
				p_value	= p_value.substring(0,p_value.length()-"kbps".length());
				i_unit	= 1000;
			}
			else if (pString.endsWithIgnoreCase(p_value,"mbps")||pString.endsWithIgnoreCase(p_value,"mb/s")) {
				p_value	= p_value.substring(0,p_value.length()-"mbps".length());
				i_unit	= 1000000;
			}
			else if (pString.endsWithIgnoreCase(p_value,"gbps")||pString.endsWithIgnoreCase(p_value,"gb/s")) {
				p_value	= p_value.substring(0,p_value.length()-"gbps".length());
				i_unit	= 1000000000;
			}
			// Checks the remainder after stripping, which is empty for a bare suffix such as
			// "kbps".
			if (!pString.isValid(p_value))
				return 0;
			p_value	= p_value.trim();
			i_a	= Double.parseDouble(p_value);
			return i_a*i_unit;
		}
		catch (NumberFormatException e) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX,"Invalid bit rate: ",p_value);
		}
		return 0;
	}
	
	public static boolean getBoolean(pMetadata p_metadata,CharSequence p_key,boolean p_default) {
		return p_metadata!=null?pBooleanUtil.convertXMLvalue(p_metadata.getString(p_key),p_default):p_default;
	}
	
	public static int getInteger(pMetadata p_metadata,CharSequence p_key,int p_default) {
		String									v;
		
		// Null metadata or a missing key returns p_default; text that does not parse is handed
		// p_default as the parser's fallback.
		if (p_metadata!=null&&(v=p_metadata.getString(p_key))!=null)
			return pIntegerUtil.parseInt(v,0,v.length(),10,p_default);
		return p_default;
	}
}
