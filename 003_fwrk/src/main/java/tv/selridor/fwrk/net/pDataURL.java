/*
 * Opens a data: URL whose metadata ends in ";base64" as a stream of decoded bytes, reading
 * straight from the URL string instead of copying the payload. Any other URL yields null.
 */
package tv.selridor.fwrk.net;

import java.io.InputStream;
import java.util.Base64;

public class pDataURL
{
/**
 * Reads a String from a start offset as bytes, keeping only each char's low 8 bits. This loses
 * nothing for Base64 text, which is ASCII.
 */
private static class pStringBufferInputStream	extends InputStream
{
	protected final String m_data_str ;
		protected int pos;
		protected int pos_org ;
		protected int count;
	public pStringBufferInputStream(String p_str, int p_pos){
		m_data_str = p_str ;
		pos_org = p_pos;
		pos = p_pos;
		count = p_str.length();
		}

	@Override
	public int read() {
		return (pos < count) ? (m_data_str.charAt(pos++) & 0xFF) : -1;
		}

		@Override
		public int read(byte b[], int off, int len) {
			if( b == null ){
				throw new NullPointerException();
				}
			else if( off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0 ){
				throw new IndexOutOfBoundsException();
				}
			
			if( pos >= count )
				return -1;
			if( pos + len > count )
				len = count - pos;
			if( len <= 0 )
				return 0;
			int cnt = len;
			while( --cnt >= 0){
				b[off++] = (byte) m_data_str.charAt(pos++);
				}
			return len;
			}

		@Override
		public long skip(long n) {
			if( n < 0 )
				return 0;
			if( n > count - pos )
				n = count - pos;
			pos += (int) n;
			return n;
			}

		@Override
		public int available() {
			return count - pos;
			}

		@Override
		public void reset() {
			// Returns to the payload start given at construction, not to a mark.
			pos = pos_org;
			}
	}

private pDataURL(){super();}

public static InputStream getInputStream(String p_url){
	if( p_url.startsWith("data:") ){
		int i_pos = p_url.indexOf(',',0);
		if(i_pos>0){
			// Matches the 8 characters ending at the comma. In "data:image/png;base64,AAA" the
			// comma is at index 21, so the comparison starts at 14, where ";base64" begins.
			if( p_url.regionMatches(i_pos-";base64".length(), ";base64,", 0, ";base64,".length())){
				// The decoder wraps the raw stream starting just after the comma, so the Base64
				// payload is decoded as it is read.
				return Base64.getDecoder().wrap(new pStringBufferInputStream(p_url,i_pos+1));
				}
			}
		}
	return null ;
	}

}
