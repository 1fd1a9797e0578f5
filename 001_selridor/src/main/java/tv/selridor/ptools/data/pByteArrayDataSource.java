package tv.selridor.ptools.data;

import java.io.IOException;

/**
 * A data source implementation for byte arrays.
 */

public class pByteArrayDataSource implements pDataSource {
    private byte[] m_data; /* Hold the data. */
    
    /**
     * Creates a new instance and initializes the byte array.
     * @param data Byte array used for initialization.
     */
    public pByteArrayDataSource(byte data[]) {
        // The array is kept by reference, so later changes by the caller show through
        // getBinaryData.
        m_data = data;
    }
    
    /**{@inheritDoc}*/
    public byte[] getBinaryData() throws IOException {
        // Returns the stored array itself, never a copy.
        return m_data;
    }
}
