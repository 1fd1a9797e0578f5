/*
 * Lets an object produce a sample text on request.
 */
package tv.selridor.ptools.util;

public interface pHasSample {

    String generateSample();
}
