package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders;

final class TTVDBStringProvider extends pStringProviders.pDefaultStringProvider {
  TTVDBStringProvider(pTTVDBPlugin plugin, String helpKey, Class clazz) {
    super(helpKey, clazz);
  }

  @Override
  public final String toString(pStringProviders.pMainStringProvider plugin, Object data) {
    // Data must be a String; the conversion is done by pTTVDBPlugin.parseLanguage.
    return pTTVDBPlugin.parseLanguage((String) data);
  }

}
