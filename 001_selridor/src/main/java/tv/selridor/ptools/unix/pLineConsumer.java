package tv.selridor.ptools.unix;

/**
 * Returning false stops the lines being passed on; the rest of the stream is still read to its end.
 */
public interface pLineConsumer {
	public boolean consumeLine(final String p_line);
}
