/*
 * Adds decoding of the data source's content into a BufferedImage.
 */
package tv.selridor.fwrk.img;

import java.awt.image.BufferedImage;

import tv.selridor.ptools.data.pDataSource;

public interface pImageSource extends pDataSource
{
    BufferedImage getImage() throws Exception;
}
