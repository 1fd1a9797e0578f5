package tv.selridor.ptools.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * Creates a RandomAccessFile for a File and mode string, so callers can supply how files are
 * opened.
 */
public interface pRandomAccessFileFactory
{
    RandomAccessFile newInstance(File file, String mode) throws FileNotFoundException;
}
