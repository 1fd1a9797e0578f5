package tv.selridor.ptools.event;

/**
 * <pre>
 * Interface for a warning event.
 * </pre>
 */
public interface pWarningEvent extends pErrorEvent
{
}
