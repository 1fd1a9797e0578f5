/*
 * Boolean future task around a Swing runnable that builds a JSON status string holding the task's
 * ID once, when it is constructed. It reports failure when the runnable's first output slot holds
 * a Throwable.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pFutureTask_WithJSONStatus extends pFutureTask<Boolean>
{
	private final String m_status_json;
	
	public pFutureTask_WithJSONStatus(pSwingUtil.pRunnable p_runnable, Boolean p_params)
	{
		super(p_runnable, p_params);
		// For an ID of abc this gives {"async":true,"statusid":"abc"}, and later calls return the
		// same string.
		m_status_json = pStringUtil.concat("{\"async\":true,\"statusid\":\"", getID(), "\"}");
	}
	
	public boolean succeeded()
	{
		Object i_output = ((pSwingUtil.pRunnable)getRunnable()).getOutputData(0);
		// A null output, or any output that is not a Throwable, counts as success.
		if ((i_output!=null) && (i_output instanceof Throwable))
		{
			return false;
		}
		return true;
	}
	
	public String getStatusJSON()
	{
		return m_status_json;
	}
}
