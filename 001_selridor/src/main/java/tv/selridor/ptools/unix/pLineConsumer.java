package tv.selridor.ptools.unix;

/**
 * Returning false stops the reading, and the remaining lines are not passed on.
 */
public interface pLineConsumer {
	public boolean consumeLine(final String p_line);
}
