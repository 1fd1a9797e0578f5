package tv.selridor.ptools.io;

import java.io.File;

/**
 * <p>
 * tv.selridor.ptools.io.pTempFile
 * </p>
 * 
 */
public class pTempFile extends File
{
  // * 
  // Static variables.
  // * 
  /** Serialization Id. */
  private static final long serialVersionUID = -2392973119646044059L;

  // * 
  // Functions.
  // * 
/**
 * <p>
 * Uses {@link File#getAbsolutePath()} of given file to pass its name to super.
 * </p>
 * @param p_file                File which will be pTempFile.
 */
public pTempFile(File p_file)
{
  // The path is made absolute against the working directory at construction time. p_file must not
  // be null.
  super(p_file.getAbsolutePath());
}
  
}
