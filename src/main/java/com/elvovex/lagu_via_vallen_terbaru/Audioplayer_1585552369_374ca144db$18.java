package com.elvovex.lagu_via_vallen_terbaru;

final class Audioplayer_1585552369_374ca144db$18 implements Runnable
{
	final Audioplayer_1585552369_374ca144db this$0;
	final AudioItem val$audioItem;

	Audioplayer_1585552369_374ca144db$18(Audioplayer_1585552369_374ca144db this$0,
	                                     AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	/**
	 * Path with no track info. Title and description come from the audio item, the other fields
	 * are empty, and the same dialog is shown as when info loads.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1585552369_374ca144db.access$5300(this$0);
		Audioplayer_1585552369_374ca144db.access$5500(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audioplayer_1585552369_374ca144db.access$5100(this$0);
		this$0.trackInfoDialogShown = true;
		this$0.showDialog(2);
	}
}
