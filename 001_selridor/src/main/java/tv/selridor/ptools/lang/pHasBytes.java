/*
 * Declares conversion of an object's content to bytes using the default, a named, or a given
 * charset.
 */
package tv.selridor.ptools.lang;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public interface pHasBytes
{


	public byte[] getBytes();

	public byte[] getBytes(String charsetName)
			throws UnsupportedEncodingException;

	public byte[] getBytes(Charset charset);


}
