/*
 * URL document that keeps a pMetadata under the value key "metadata". When the class loads, it
 * registers a string or object provider for each pMediaUtil metadata type, so metadata-key lookups
 * on the document are forwarded to its metadata.
 */
package tv.selridor.fwrk.document;

import java.net.URL;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;

public class pMediaURLDocument extends pURLDocument implements pMediaDocument {

    static {
        
        // One provider per METADATA_TYPE ID: a string provider for String-valued types and an
        // object provider for the rest. Each one passes the document's metadata on to the parent
        // provider.
        for(pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
            String i_key = i_type.getID();
            if(i_type.getValueClass().equals(String.class)) {
                pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaURLDocument.class, new pStringProviders.pStringProvider<pMediaURLDocument>(){
            
                    @Override
                    public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaURLDocument p_object) {                
                        return p_parent.toString(p_object.getMetadata());
                    }
            
                });
            } else {
                pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaURLDocument.class, new pObjectProviders.pObjectProvider<pMediaURLDocument>(){
                    
                    @Override
                    public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaURLDocument p_object) {
                        return p_parent.toObject(p_object.getMetadata());
                    }
            
                });                  
            }
        }
        
    }
    
    
    public pMediaURLDocument(URL p_url) {
        super(p_url);
    }

    @Override
    public pMetadata getMetadata() {
        // A value stored under "metadata" that is not a pMetadata makes this cast throw
        // ClassCastException.
        return (pMetadata)getValue("metadata");
    }
    
    public void setMetadata(pMetadata p_data) {
        putValue("metadata", p_data);
    }
}
