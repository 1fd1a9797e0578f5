package tv.selridor.ptools.data;

import java.io.IOException;

/**
 * pFileSliceDataSource is a pFileSlice based data source.
 *
 */
public class pFileSliceDataSource implements pDataSource {

  /**
   * File slice for this data source.
   */
  private pFileSlice m_data_slice;

  /**
   * Constructor for a pFileSliceDataSource.
   *
   * @param p_slice a pFileSlice.
   */
  public pFileSliceDataSource(pFileSlice p_slice) {
    m_data_slice = p_slice;
  }

  @Override
  public byte[] getBinaryData() throws IOException {
    // A null slice yields null data rather than an exception.
    return m_data_slice != null ? m_data_slice.getData() : null;
  }
}
