package com.elvovex.lagu_via_vallen_terbaru;

final class Audioplayer_1585552369_374ca144db$17 implements TrackInfoCallback
{
	final Audioplayer_1585552369_374ca144db this$0;
	final AudioItem val$audioItem;

	Audioplayer_1585552369_374ca144db$17(Audioplayer_1585552369_374ca144db this$0,
	                                     AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	/**
	 * Title and description always come from the audio item, and comment is always empty. Artist,
	 * album and genre are blanked when trackInfo is null.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1585552369_374ca144db.access$5300(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audioplayer_1585552369_374ca144db.access$5100(this$0);
		// Set before showDialog(2) is called.
		this$0.trackInfoDialogShown = true;
		Audioplayer_1585552369_374ca144db.access$5500(this$0);
		this$0.showDialog(2);
	}
}
