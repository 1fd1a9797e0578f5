/*
 * Lets an object expose the pTrace it uses and replace it.
 */
package tv.selridor.ptools.trace;

public interface pHasTrace_Access
{
	pTrace getTrace_Access();
	void setTrace_Access(pTrace p_trace);
}
