package com.elvovex.lagu_via_vallen_terbaru;

/**
 * Callback tied to one AudioItem.
 */
final class Audioplayer_1585552369_374ca144db$16 implements StreamResolver.StreamCallback
{
	final Audioplayer_1585552369_374ca144db this$0;
	final AudioItem val$audioItem;

	Audioplayer_1585552369_374ca144db$16(Audioplayer_1585552369_374ca144db this$0,
	                                     AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public final void onStreamResolved(StreamInfo info)
	{
		Audioplayer_1585552369_374ca144db.access$3300(this$0, val$audioItem, info);
	}

	@Override
	public final void onStreamError(String message, int traceCode)
	{
		// Only trace codes -3 and -1 record the message. Other errors are dropped.
		if (traceCode == -3 || traceCode == -1)
		{
			this$0.lastStreamError = message;
		}
	}
}
