/*
 * Shared media document type whose constructor adds the movie and playlist types' file extensions
 * to its own.
 */
package tv.selridor.fwrk.document.file;

public class pMediaFileDocumentType extends pFileDocumentTypeImpl {
	
    public static final int WINAPI_CSIDL_MYMUSIC = 0x000D;
    public static final int WINAPI_CSIDL_MYVIDEOS = 0x000E;
	
	private static pMediaFileDocumentType DEFAULT;
	
	
	/**
	 * Creates the movie and playlist default instances if they do not exist yet.
	 */
	public pMediaFileDocumentType() {
		addFileExtension(pMovieFileDocumentType.getDefaultInstance());
		addFileExtension(pPlaylistFileDocumentType.getDefaultInstance());
	}

	public static synchronized pMediaFileDocumentType getDefaultInstance() {
		if(DEFAULT == null) {
			DEFAULT = new pMediaFileDocumentType();
		}
		return DEFAULT;
	}
}
