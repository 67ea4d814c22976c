package com.elvovex.lagu_via_vallen_terbaru;

import android.widget.Toast;

final class PlayerErrorToastRunnable
    implements Runnable
{

    PlayerErrorToastRunnable(Audioplayer_1585552375_3f00efb970 activity)
    {
        player = activity;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1585552375_3f00efb970 player;
}
