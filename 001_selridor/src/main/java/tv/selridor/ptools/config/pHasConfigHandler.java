package tv.selridor.ptools.config;

/**
 * Contract for objects exposing a pConfigHandler and a way to read it.
 */
public interface pHasConfigHandler {

	public pConfigHandler getConfigHandler();

	public void readConfigHandler();

}
