/*
 * Adds metadata access to a URL document: the metadata object is kept as the document value
 * "metadata". When the class is first initialised, it registers a provider under every metadata
 * type ID. String-valued types register with the string providers and all other types with the
 * object providers. Each provider resolves a pMediaURLDocument to its metadata and hands it to the
 * parent provider for the same key.
 */
package tv.selridor.fwrk.document;

import java.net.URL;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Implementation of a media URL document
 *
 */
public class pMediaURLDocument extends pURLDocument implements pMediaDocument {
    static {
        for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
            final String i_key = i_type.getID();
            if (i_type.getValueClass().equals(String.class)) {
                pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaURLDocument.class,
                        new pStringProviders.pStringProvider<pMediaURLDocument>() {
                            @Override
                            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final pMediaURLDocument p_object) {
                                return p_parent.toString(p_object.getMetadata());
                            }
                        });
            } else {
                pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaURLDocument.class,
                        new pObjectProviders.pObjectProvider<pMediaURLDocument>() {
                            @Override
                            public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent, final pMediaURLDocument p_object) {
                                // The parent resolves the key against the metadata object, so the
                                // document itself never needs to hold that value.
                                return p_parent.toObject(p_object.getMetadata());
                            }
                        });
            }
        }
    }

    public pMediaURLDocument(final URL p_url) {
        super(p_url);
    }

    @Override
    public pMetadata getMetadata() {
        return (pMetadata) getValue("metadata");
    }

    public void setMetadata(final pMetadata p_data) {
        putValue("metadata", p_data);
    }
}
