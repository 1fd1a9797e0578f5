package tv.selridor.ptools.activation;

import javax.activation.MimeType;

/**
 * Implemented by objects that know the MIME type of their content.
 */
public interface pHasMimeType
{
    MimeType getMimeType();
}
