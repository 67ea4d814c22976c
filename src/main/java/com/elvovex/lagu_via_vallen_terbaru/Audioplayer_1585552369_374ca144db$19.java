package com.elvovex.lagu_via_vallen_terbaru;

import android.widget.Toast;

final class Audioplayer_1585552369_374ca144db$19 implements Runnable
{
	final Audioplayer_1585552369_374ca144db this$0;

	Audioplayer_1585552369_374ca144db$19(Audioplayer_1585552369_374ca144db this$0)
	{
		this.this$0 = this$0;
	}

	/**
	 * Removes dialog 3 like the other paths, then shows a long toast instead of the info dialog.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
