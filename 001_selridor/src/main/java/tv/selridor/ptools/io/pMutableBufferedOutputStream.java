/*
 * Buffered output stream whose destination can be swapped after construction: setOutputStream
 * replaces the inherited out field and zeroes m_data_count, so one object can be reused across
 * streams.
 */
package tv.selridor.ptools.io;

import java.io.OutputStream;

import tv.selridor.ptools.data.util.pDataUtil;

public class pMutableBufferedOutputStream
   extends pSingleThreadBufferedOutputStream
   implements pDataUtil.pMutable
{
   //----------------------------------------------------------------------------------------------------
   // constructors
   //----------------------------------------------------------------------------------------------------

   public pMutableBufferedOutputStream(final OutputStream out)
   {
      super(out);
   }

   //----------------------------------------------------------------------------------------------------
   // pMutable implementation
   //----------------------------------------------------------------------------------------------------

   public void setOutputStream(final OutputStream p_out)
   {
      out          = p_out;
      // Zeroed on every swap; setOutputStream does not flush, so the count for the old destination
      // is dropped rather than written.
      m_data_count = 0;
   }
}
