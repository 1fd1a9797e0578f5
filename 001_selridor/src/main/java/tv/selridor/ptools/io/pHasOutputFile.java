/*
 * Lets an object report a File through getOutputFile.
 */
package tv.selridor.ptools.io;

import java.io.File;

public interface pHasOutputFile
{
    public File getOutputFile();
}
