/*
 * Shared book document type that also exposes a "metadata.type" string provider, which labels the
 * files it accepts as "Book".
 */
package tv.selridor.fwrk.document.file;

import java.io.File;

import tv.selridor.ptools.string.pStringProviders;

public class pBookFileDocumentType extends pFileDocumentTypeImpl {

    private static pBookFileDocumentType DEFAULT;

    /**
     * Answers "Book" only when the default instance accepts the file, and null otherwise, so
     * another provider can answer instead.
     */
    public static final pStringProviders.pDefaultStringProvider<File> m_provider_file_metadata_type = new pStringProviders.pDefaultStringProvider<File>("metadata.type", File.class){

        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_object) {
                  
            if(pBookFileDocumentType.getDefaultInstance().accept(p_object)) {
                return "Book";
            } 
            
            //chain
            return null;
        }

    };    

    public static synchronized pBookFileDocumentType getDefaultInstance() {
        if (DEFAULT == null) {
            DEFAULT = new pBookFileDocumentType();
        }
        return DEFAULT;
    }

}
