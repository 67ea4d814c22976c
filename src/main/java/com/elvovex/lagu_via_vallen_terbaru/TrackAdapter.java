package com.elvovex.lagu_via_vallen_terbaru;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a playlist's tracks by title; a tap and a long press hand the track to the player.
 */
class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    interface TrackListener {
        void onTrack(AudioItem item);
    }

    private final List<AudioItem> tracks;
    private final TrackListener onTap;
    private final TrackListener onLongPress;

    TrackAdapter(List<AudioItem> tracks, TrackListener onTap, TrackListener onLongPress) {
        this.tracks = tracks;
        this.onTap = onTap;
        this.onLongPress = onLongPress;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = tracks.get(position);
        ((TextView) holder.itemView).setText(item.title);
        holder.itemView.setOnClickListener(view -> onTap.onTrack(item));
        holder.itemView.setOnLongClickListener(view -> {
            onLongPress.onTrack(item);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }
}
