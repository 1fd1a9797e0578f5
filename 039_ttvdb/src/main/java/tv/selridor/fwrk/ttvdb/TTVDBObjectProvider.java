package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.util.pObjectProviders;

final class TTVDBObjectProvider extends pObjectProviders.pDefaultObjectProvider {
  TTVDBObjectProvider(pTTVDBPlugin plugin, String helpKey, Class clazz) {
    super(helpKey, clazz);
  }

  public final Object toObject(pObjectProviders.pMainObjectProvider plugin, Object data) {
    // Data must be a String; the conversion is done by pTTVDBPlugin.parseDimension.
    return pTTVDBPlugin.parseDimension((String) data);
  }

}
