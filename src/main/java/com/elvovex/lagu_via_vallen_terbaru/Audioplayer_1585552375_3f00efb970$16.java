package com.elvovex.lagu_via_vallen_terbaru;

final class PlayerStreamCallback
    implements StreamResolver.StreamCallback
{

    PlayerStreamCallback(Audioplayer_1585552375_3f00efb970 activity, AudioItem audioitem)
    {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onStreamResolved(StreamInfo streaminfo)
    {
        Audioplayer_1585552375_3f00efb970.access$3300(player, item, streaminfo);
    }

    @Override
    public final void onStreamError(String s, int i)
    {
        // Only codes -1 and -3 record the message in streamError. Code -2 and any other code are
        // ignored.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            player.streamError = s;
            return;
        }
    }

    final Audioplayer_1585552375_3f00efb970 player;
    final AudioItem item;
}
