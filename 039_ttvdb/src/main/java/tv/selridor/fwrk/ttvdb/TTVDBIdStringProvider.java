/*
 * Extracts the series id from a "ttvdb:" string: "ttvdb:81189 Name" and "ttvdb:81189" both give
 * "81189", and any other string yields null.
 */
package tv.selridor.fwrk.ttvdb;

import tv.selridor.ptools.string.pStringProviders;

final class TTVDBIdStringProvider extends pStringProviders.pDefaultStringProvider {
  TTVDBIdStringProvider(String helpKey, Class clazz) {
    super(helpKey, clazz);
  }

  @Override
  public final String toString(pStringProviders.pMainStringProvider plugin, Object data) {
    final String s = (String) data;

    if (s.startsWith("ttvdb:")) {
      final int i = s.indexOf(' ');

      return s.substring(6, i > 0 ? i : s.length());
    }

    return null;
  }

}
