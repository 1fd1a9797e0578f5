/*
 * File document that keeps a pMetadata under the value key "metadata". When the class loads, it
 * registers a provider for every pMediaUtil metadata type, so a lookup of any metadata key on a
 * pMediaFileDocument is forwarded to its metadata object.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;

import tv.selridor.fwrk.document.pMediaDocument;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;

public class pMediaFileDocument extends pFileDocument implements pMediaDocument {

    static {
        
        // Runs once per class load, adding one provider for each METADATA_TYPE under that type's
        // ID.
        for(pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
            String i_key = i_type.getID();
            // String-valued types get a string provider and every other type gets an object
            // provider. Both pass the document's metadata, not the document itself, back to the
            // parent provider.
            if(i_type.getValueClass().equals(String.class)) {
                pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaFileDocument.class, new pStringProviders.pStringProvider<pMediaFileDocument>(){
            
                    @Override
                    public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaFileDocument p_object) {                
                        return p_parent.toString(p_object.getMetadata());
                    }
            
                });
            } else {
                pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaFileDocument.class, new pObjectProviders.pObjectProvider<pMediaFileDocument>(){
                    
                    @Override
                    public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaFileDocument p_object) {
                        return p_parent.toObject(p_object.getMetadata());
                    }
            
                });                  
            }
        }
        
    }
    
    public pMediaFileDocument(File p_file) {
        super(p_file);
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
