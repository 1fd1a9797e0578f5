/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMasterElement, pStringElement, pMatroskaFile). Only the members called.
 */
package org.ebml;

import java.nio.charset.Charset;

/**
 * A string element, UTF-8 unless another charset is given. Trailing zero bytes are padding.
 */
public class StringElement extends BinaryElement
{
  private Charset charset;

  public StringElement(byte[] type)
  {
    this(type, "UTF-8");
  }

  public StringElement(byte[] type, String encoding)
  {
    super(type);
    charset = Charset.forName(encoding);
  }

  public String getValue()
  {
    if (data == null)
      return null;
    int len = data.length;
    while ((len > 0) && (data[len - 1] == 0))
      len--;
    return new String(data, 0, len, charset);
  }
}
