/*
 * Computes MD5 digests of byte arrays and files, returned as raw bytes or lowercase hex text.
 * getMD5HashString gets its text from BigInteger and pads it to 32 characters, while
 * getMD5Checksum streams the file through createChecksum in 1024-byte chunks and maps each byte
 * through a table of 256 two-digit hex strings.
 */
package tv.selridor.ptools.data.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tv.selridor.ptools.io.util.pCloseableUtil;

/**
 * MD5 tools.
 * 
 */

public class pMD5
{
  private pMD5()
  {}
  
  public static byte[] getMD5Hash(byte[] p_data) throws NoSuchAlgorithmException
  {
    MessageDigest m=MessageDigest.getInstance("MD5");
    m.reset();
    m.update(p_data);
    
    return m.digest();
  }
  
  public static String getMD5HashString(byte[] p_data) throws NoSuchAlgorithmException
  {
    MessageDigest m=MessageDigest.getInstance("MD5");
    m.reset();
    m.update(p_data);
    
    byte[] digest=m.digest();
    // Signum 1 reads the digest as a positive number; toString(16) drops leading zeros, so a
    // digest starting with byte 0x0a yields 31 characters and one "0" is prepended.
    BigInteger bigInt=new BigInteger(1,digest);
    String hashtext=bigInt.toString(16);
    // Now we need to zero pad it if you actually want the full 32 chars.
    
    while (hashtext.length()<32) hashtext="0"+hashtext;
    
    return hashtext;
  }

  public static byte[] createChecksum(File p_file) throws Exception
  {
    InputStream fis=null;
    try
    {
      fis=new FileInputStream(p_file);
   
      byte[] buffer=new byte[1024];
      MessageDigest complete=MessageDigest.getInstance("MD5");
      int numRead;
   
      do
      {
        numRead=fis.read(buffer);
        // Only positive counts feed the digest, and the loop ends when read returns -1 at end of
        // stream.
        if (numRead>0)
          complete.update(buffer,0,numRead);
      }
      while (numRead!=-1);
      fis.close();
      
      return complete.digest();
    }
    finally
    {
      // Runs on every exit, so the stream is closed even when opening the digest or a read throws.
      pCloseableUtil.close(fis,p_file);
    }
  }

  // Two-digit hex strings for each byte value
  
  private final static String[] HEX_STRINGS=new String[256];

  static
    {
    // Adding 256 forces three hex digits and substring(1) drops the leading "1": i=10 gives "10a",
    // which becomes "0a".
    for (int i=0; i<256; i++)
      HEX_STRINGS[i]=Integer.toString(i+256,16).substring(1);
    }

  public static CharSequence getMD5Checksum(File p_file) throws Exception
  {
    byte[] b=createChecksum(p_file);
    int i;
    int len=b.length;
    StringBuilder result=new StringBuilder(2*len);

    // Masking with 0xFF turns a signed byte such as -1 into index 255.
    for (i=0; i<len; i++)
      result.append(HEX_STRINGS[b[i]&0xFF]);
    
    return result;
  }

}
