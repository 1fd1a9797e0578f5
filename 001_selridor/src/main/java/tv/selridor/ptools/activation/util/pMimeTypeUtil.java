package tv.selridor.ptools.activation.util;

public class pMimeTypeUtil {
}
