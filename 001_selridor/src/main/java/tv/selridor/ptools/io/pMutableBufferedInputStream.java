/*
 * Provides a buffered input stream whose source can be swapped after construction, plus a
 * per-thread holder that keeps one reusable instance per thread. pThreadLocal.get(InputStream)
 * fetches the calling thread's instance and points it at the given stream through setInputStream,
 * which also zeroes the inherited m_data_count. Each call on a thread returns the same object, so
 * a caller must finish with it before the next get on that thread.
 */
package tv.selridor.ptools.io;

import java.io.InputStream;

import tv.selridor.ptools.data.util.pDataUtil;

public class pMutableBufferedInputStream
   extends pSingleThreadBufferedInputStream
   implements pDataUtil.pMutable
{
   //----------------------------------------------------------------------------------------------------
   // static nested thread-local class
   //----------------------------------------------------------------------------------------------------

   public static class pThreadLocal
      extends ThreadLocal<pMutableBufferedInputStream>
   {
      @Override
      protected pMutableBufferedInputStream initialValue()
      {
         // A thread's first instance wraps pNullInputStream.DEFAULT until get(InputStream)
         // supplies a real source.
         return(new pMutableBufferedInputStream(pNullInputStream.DEFAULT));
      }

      public pMutableBufferedInputStream get(final InputStream p_in)
      {
         final pMutableBufferedInputStream i_result = super.get();

         i_result.setInputStream(p_in);

         return(i_result);
      }
   }

   //----------------------------------------------------------------------------------------------------
   // constructors
   //----------------------------------------------------------------------------------------------------

   public pMutableBufferedInputStream(final InputStream p_in)
   {
      super(p_in);
   }

   //----------------------------------------------------------------------------------------------------
   // pMutable implementation
   //----------------------------------------------------------------------------------------------------

   public void setInputStream(final InputStream p_in)
   {
      in           = p_in;
      // Zeroed on every swap so the count does not carry over from the previous stream.
      m_data_count = 0;
   }
}
