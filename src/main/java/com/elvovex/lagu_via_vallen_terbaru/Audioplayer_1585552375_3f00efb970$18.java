package com.elvovex.lagu_via_vallen_terbaru;

final class PlayerTrackInfoRunnable
    implements Runnable
{

    PlayerTrackInfoRunnable(Audioplayer_1585552375_3f00efb970 activity, AudioItem audioitem)
    {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same result as a null track info: only the title and location are filled, and
        // the other fields are blank.
        player.removeDialog(3);
        Audioplayer_1585552375_3f00efb970.access$5300(player);
        Audioplayer_1585552375_3f00efb970.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoExtra = "";
        player.infoLocation = item.location;
        Audioplayer_1585552375_3f00efb970.access$5100(player);
        player.infoRequested = true;
        player.showDialog(2);
    }

    final Audioplayer_1585552375_3f00efb970 player;
    final AudioItem item;
}
