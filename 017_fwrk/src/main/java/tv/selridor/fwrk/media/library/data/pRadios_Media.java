/*
 * A single radio document: audio only and counted as music. At construction it is marked as having
 * no video and its provider is set to "(Radio)".
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pRadios_Media extends pMediaDocumentWithImages
{

	public pRadios_Media(pMediaLibrary.pMediaDocumentList p_parent ,File p_file ,String p_id)
	{
		super(p_parent,p_file,p_id);
		getMetadata().setHasVideo(false);
		setProperty("metadata.provider" , "(Radio)");
	}


	@Override public String getType(){return "Radio"; }

	@Override
	public boolean hasAudio() {return true;}
	@Override
	public boolean hasMusic() {return true;}

	

}
