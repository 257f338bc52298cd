/*
 * Builds a list of AudioItem from a Playlist's parallel files, titles and descriptions arrays and
 * shows it through RecyclerView. Each row is a plain TextView made in code, and the owner's click
 * and long-click listeners are attached to it once, at creation. Each bind then sets the row's
 * title and tag, so those listeners can tell which track a recycled view holds.
 */
package com.oblerix.djaktakbsaloans;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's tracks as grid cells: each a TextView with the track's title and its AudioItem as
 * the tag.
 */
final class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {
    static final class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<AudioItem> items = new ArrayList<>();
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    AudioItemAdapter(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    void setPlaylist(Playlist playlist) {
        items.clear();
        // A null playlist or null files array leaves the list empty; titles and descriptions are
        // indexed by the files index, so they must be at least as long.
        if (playlist != null && playlist.files != null) {
            for (int i = 0; i < playlist.files.length; i++) {
                items.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.descriptions[i]));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // The padding is 24 pixels on each side.
        view.setPadding(24, 24, 24, 24);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = items.get(position);
        ((TextView) holder.itemView).setText(item.title);
        // The tag is rewritten on every bind because a recycled view may have shown another item
        // before.
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
