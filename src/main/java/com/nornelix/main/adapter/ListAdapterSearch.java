/*
 * Shows search results as a scrolling list of track, playlist and user rows, with an optional
 * footer row holding a progress bar after the last result. Callers append pages with addItems,
 * clear with reset, and toggle the footer with setHasFooter. Binding a track or user row starts an
 * image request through InformationPasser and swaps the returned CacheableBitmap into the holder,
 * keeping its reference count balanced with onViewRecycled. highlightItem marks the track row with
 * a given id, and a long press on a track row records its id for the context menu.
 */
package com.nornelix.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.SearchItem;
import com.nornelix.main.enums.SearchItemType;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.views.SeparatorLayout;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterSearch extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final String TAG = ListAdapterSearch.class.getSimpleName();

    /**
     * Holds no null entries, because addItems drops them; reset swaps in a new list rather than
     * clearing this one.
     */
    private ArrayList<SearchItem> mItems = new ArrayList<>();

    private OnItemClickListener mItemClickListener;

    /**
     * Adapter position of the row last bound as highlighted, or -1 for none. bindItem sets it when
     * a track id matches currentHighlightId.
     */
    private int currentHighlight = -1;
    private String currentHighlightId;

    private Context context;

    private boolean hasFooter;

    /**
     * Set on long press of a track row before its context menu opens, so the menu handler can read
     * which item was chosen.
     */
    private String contextMenuItemId;

    public static final int TYPE_TRACK = 0;
    public static final int TYPE_PLAYLIST = 1;
    public static final int TYPE_USER = 2;

    /**
     * Never returned for a result row; getItemViewType gives it to any position at or past the end
     * of mItems.
     */
    private static final int TYPE_FOOTER = 3;

    public ListAdapterSearch(Context ctx) {
        context = ctx;
    }


    public interface OnItemClickListener {
        void onItemClick(View view, ArrayList<SearchItem> items, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }


    public void addItems(List<SearchItem> items) {
        // Notifies only for entries actually added: with 5 items and an input of 3 holding one
        // null, the range inserted starts at 5 with count 2.
        int beginInsert = mItems.size();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null) {
                mItems.add(items.get(i));
            }
        }
        notifyItemRangeInserted(beginInsert, mItems.size() - beginInsert);
    }

    public void reset() {
        // Counted before the list is replaced, since the removal range must cover the old size.
        final int itemsRemoved = mItems.size();
        mItems = new ArrayList<>();
        notifyItemRangeRemoved(0, itemsRemoved);
        // Only the position is cleared; currentHighlightId stays, so a matching row bound later is
        // highlighted again.
        currentHighlight = -1;
    }

    public String getContextMenuItemId() {
        return contextMenuItemId;
    }

    private void setContextMenuItemId(String id) {
        contextMenuItemId = id;
    }

    public void setHasFooter(boolean setFooter) {
        if (hasFooter != setFooter) {
            hasFooter = setFooter;
            // getItemCount already reflects the new flag here. With 10 items, enabling gives a
            // count of 11 and inserts at 10; disabling gives 10, which is the old footer index.
            if (setFooter) notifyItemInserted(getItemCount() - 1);
            else notifyItemRemoved(getItemCount());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_footer, parent, false);
            vh = new ViewHolderFooter(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_search, parent, false);
            vh = new ViewHolderItem(v, viewType);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItem) {
            bindItem((ViewHolderItem) holder, position);
        } else if (holder instanceof ViewHolderFooter) {
            bindFooter((ViewHolderFooter) holder);
        }
    }

    private void bindItem(final ViewHolderItem holder, final int position) {

        final SearchItem currentItem = mItems.get(position);

        // Resets the image first, since a recycled holder may still show the previous row's
        // picture until the new request answers.
        holder.imgSearchItem.setImageResource(R.drawable.track_placeholder);

        holder.txtItemPrimary.setText(currentItem.getPrimaryTitle());
        holder.txtItemSecondary.setText(mItems.get(position).getSecondaryTitle());

        holder.position = position;

        switch (currentItem.getType()) {
            case TRACK:
                holder.imgItemType.setImageResource(R.drawable.music);
                if (currentItem.getId() != null) {
                    // Cancels the holder's earlier request so a late answer for a previous row
                    // cannot overwrite this row's image.
                    InformationPasser.Manager.cancelTask(holder.taskID, true);
                    holder.taskID = InformationPasser.Manager.requestTrackArtwork(currentItem.getId(), 120, new DataRequestListener<CacheableBitmap>() {
                        @Override
                        public void onDataAvailable(CacheableBitmap data) {
                            // Releases the reference held on the old bitmap before taking the new
                            // one, keeping the cache's use count balanced.
                            if (holder.bitmap != null)
                                holder.bitmap.removeReferenceUse();
                            holder.bitmap = data;

                            if (data != null) {
                                holder.imgSearchItem.setImageBitmap(data.getData());
                                holder.bitmap.registerReferenceUse();
                            }
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            exception.printStackTrace();
                        }
                    });

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            setContextMenuItemId(currentItem.getId());
                            // Returning false leaves the long press unconsumed, so the context
                            // menu from onCreateContextMenu still opens.
                            return false;
                        }
                    });

                    // Only track rows with an id reach this check, so only they can be highlighted
                    // or have their background reset.
                    if (currentHighlightId != null && !currentHighlightId.isEmpty() && currentItem.getId().equals(currentHighlightId)) {
                        currentHighlight = position;
                        holder.containerSearchItem.setBackgroundColor(context.getResources().getColor(R.color.background_grey));
                        holder.containerSearchItem.setHighlighted(true);
                    } else {
                        // Restores the theme's selectable background, undoing a grey highlight
                        // left by an earlier bind of this holder.
                        TypedValue outValue = new TypedValue();
                        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        holder.containerSearchItem.setBackgroundResource(outValue.resourceId);
                        holder.containerSearchItem.setHighlighted(false);
                    }
                }
                break;
            case PLAYLIST:
                holder.imgItemType.setImageResource(R.drawable.playlist);
                break;
            case USER:
                holder.imgItemType.setImageResource(R.drawable.user);
                if (currentItem.getId() != null) {
                    InformationPasser.Manager.cancelTask(holder.taskID, true);
                    holder.taskID = InformationPasser.Manager.requestUserAvatar(currentItem.getId(), 120, new DataRequestListener<CacheableBitmap>() {
                        @Override
                        public void onDataAvailable(CacheableBitmap data) {
                            if (holder.bitmap != null)
                                holder.bitmap.removeReferenceUse();
                            holder.bitmap = data;

                            if (data != null) {
                                holder.imgSearchItem.setImageBitmap(data.getData());
                                holder.bitmap.registerReferenceUse();
                            }
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            Crashlytics.logException(exception);
                            exception.printStackTrace();
                        }
                    });
                }
                break;
        }

        // Dims rows whose url is empty to half opacity and sets full opacity otherwise, since
        // recycled views keep their alpha.
        if (currentItem.getUrl().isEmpty()) {
            holder.itemView.setAlpha(0.5f);
        } else {
            holder.itemView.setAlpha(1f);
        }

    }

    private void bindFooter(final ViewHolderFooter holder) {

    }

    @Override
    public int getItemCount() {
        // Counts one extra row for the footer when hasFooter is set; a null list counts as empty.
        return hasFooter ? mItems == null ? 1 : mItems.size() + 1 :
                                  mItems == null ? 0 : mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // PLAYLIST and TRACK map to their own constants, and every other SearchItemType falls to
        // TYPE_USER.
        return position >= mItems.size() ? TYPE_FOOTER : (mItems.get(position).getType() == SearchItemType.PLAYLIST ? TYPE_PLAYLIST : (mItems.get(position).getType() == SearchItemType.TRACK ? TYPE_TRACK : TYPE_USER));
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        SeparatorLayout containerSearchItem;
        TextView txtItemPrimary;
        TextView txtItemSecondary;
        ImageView imgSearchItem;
        ImageView imgItemType;
        /**
         * Written by bindItem on each bind and read by onClick to report which row was tapped.
         */
        int position;

        private int viewType;
        /**
         * Id of the image request in flight for this holder; 0 before any request.
         */
        private int taskID = 0;

        CacheableBitmap bitmap;

        public ViewHolderItem(View view, int viewType) {
            super(view);
            containerSearchItem = (SeparatorLayout) view.findViewById(R.id.containerSearchItem);
            txtItemPrimary = (TextView) view.findViewById(R.id.txtItemPrimary);
            txtItemSecondary = (TextView) view.findViewById(R.id.txtItemSecondary);
            imgSearchItem = (ImageView) view.findViewById(R.id.imgSearchItem);
            imgItemType = (ImageView) view.findViewById(R.id.imgItemType);

            this.viewType = viewType;

            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Both entries carry the row view's id as item id.
            menu.add(0, v.getId(), 0, "Read Post");
            menu.add(0, v.getId(), 0, "Add to Playlist");
        }

        @Override
        public void onClick(View v) {
            // Hands over the adapter's whole list with the index, not just the tapped item.
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(v, mItems, position);
        }
    }

    public class ViewHolderFooter extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public ViewHolderFooter(View view) {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.progListFooter);
        }
    }

    public void highlightItem(String id) {
        currentHighlightId = id;
        // Rebinds the previously highlighted row first so its grey background is removed under the
        // new id.
        if (currentHighlight > -1)
            notifyItemChanged(currentHighlight);

        // bindItem sets currentHighlight once the new row is rebound.
        int newItem = getPositionToHighlight(currentHighlightId);

        if (newItem != -1) {
            notifyItemChanged(newItem);
        }
    }

    private int getPositionToHighlight(String id) {
        // Returns the first matching position, or -1 when no item has this id, in which case
        // nothing new is refreshed.
        for (int i = 0; i < mItems.size(); i++) {
            // items without an id are never highlighted
            if (mItems.get(i).getId() != null && mItems.get(i).getId().equals(id))
                return i;
        }
        return -1;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ViewHolderItem) {
            // Drops the listener so a recycled holder cannot record the id of the row it showed
            // before.
            holder.itemView.setOnLongClickListener(null);
            ViewHolderItem vh = (ViewHolderItem) holder;
            if (vh.bitmap != null)
                vh.bitmap.removeReferenceUse();
            // Nulling the field stops a later onDataAvailable from releasing this bitmap a second
            // time.
            vh.bitmap = null;
        }
    }
}
