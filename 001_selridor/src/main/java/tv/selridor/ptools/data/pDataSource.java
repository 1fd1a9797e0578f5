package tv.selridor.ptools.data;

import java.io.IOException;

/**
 * Interface for source of data
 *
 */
public interface pDataSource
    {
    /**
     * Gets the binary data
     * @return data
     */
    public byte[] getBinaryData() throws IOException;
    }
