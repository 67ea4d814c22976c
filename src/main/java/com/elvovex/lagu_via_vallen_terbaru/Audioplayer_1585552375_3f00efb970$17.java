package com.elvovex.lagu_via_vallen_terbaru;

final class PlayerTrackInfoCallback
    implements TrackInfoCallback
{

    PlayerTrackInfoCallback(Audioplayer_1585552375_3f00efb970 activity, AudioItem audioitem)
    {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        Audioplayer_1585552375_3f00efb970.access$5300(player);
        player.infoTitle = item.title;
        // Null track info still opens the dialog with the title and location, leaving artist,
        // album and genre empty.
        if (trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoExtra = "";
        player.infoLocation = item.location;
        Audioplayer_1585552375_3f00efb970.access$5100(player);
        // Set before showDialog(2) is called.
        player.infoRequested = true;
        Audioplayer_1585552375_3f00efb970.access$5500(player);
        player.showDialog(2);
    }

    final Audioplayer_1585552375_3f00efb970 player;
    final AudioItem item;
}
