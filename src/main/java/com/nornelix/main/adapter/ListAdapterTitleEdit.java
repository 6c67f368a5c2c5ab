package com.nornelix.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.external_code.ViewUtils;
import com.nornelix.main.listobjects.ImageReplacer;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;
import com.nornelix.main.views.SeparatorLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.LinkedList;

/**
 * Adapter for editing a playlist's tracks. Adapter position 0 is a header showing the playlist
 * image. Positions 1..n map to mTracks indices 0..n-1. Rows can be reordered by drag and removed
 * with the delete icon.
 */
public class ListAdapterTitleEdit  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DraggableItemAdapter<ListAdapterTitleEdit.ViewHolderItem>{
    public final String TAG = ListAdapterTitleEdit.class.getSimpleName();
    private Context context;
    private String mPlaylistId;
    /**
     * Starts empty, so getItemCount is 1 (header only) until addItems is called.
     */
    private Playlist mTracks = new Playlist("TempForAdapter");
    private static final int TYPE_HEADER = 0, TYPE_ITEM = 1;

    private Bitmap placeholder;
    private Bitmap imgHeader;
    private boolean imgHeaderChanged;


    public ListAdapterTitleEdit(Context ctx){
        context = ctx;
        // Stable ids let the draggable list follow rows while they move; getItemId supplies them.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The header always has id 0.
        if (position == 0){
            return 0L;
        }
        else {
            // Shift by one for the header: adapter position 3 is mTracks index 2.
            int actualPos = position - 1;
            // The id comes from the track ID's hash, so it follows a track when it moves, not its
            // position. A null entry gets -1.
            return mTracks.get(actualPos) != null ? mTracks.get(actualPos).getTrackID().hashCode() : -1;
        }
    }

    /**
     * Add items of a track list and update the adapter accordingly.
     */
    public void addItems(Playlist tracks, String playlistId){
        // A null list is ignored and nothing is notified.
        if (tracks != null) {
            // First adapter position of the new rows; the +1 skips the header. With 4 tracks
            // already loaded, new rows start at position 5.
            int currentPosition = mTracks.getSize() + 1;
            // The header is rebound only when the playlist id changes, so appending more tracks of
            // the same playlist does not reload the artwork.
            if (mPlaylistId == null || !mPlaylistId.equals(playlistId)){
                mPlaylistId = playlistId;
                Log.d(TAG, "Set mPlaylistId to " + mPlaylistId);
                //Tell the adapter to update the header view (playlist/track image)
                notifyItemChanged(0);
            }
            // Null entries are logged and not added.
            for (int i = 0; i < tracks.getSize(); i++){
                if (tracks.get(i) != null){
                    mTracks.add(tracks.get(i));
                }
                else Log.d(TAG, "Item " + i + " is null");
            }
            //Notify that some items have been inserted.
            notifyItemRangeInserted(currentPosition, tracks.getSize());
            Log.d(TAG, "notifying range starting at " + currentPosition + " with " + tracks.getSize() + " items.");
        }
    }

    /**
     * IDs are returned in current list order, so drag reordering and deletions are reflected.
     * Tracks without an ID are left out. An empty list gives an empty result, never null.
     */
    public LinkedList<String> getTrackIds(){
        LinkedList<String> res = new LinkedList<String>();
        if (mTracks != null){
            for (int i = 0; i < mTracks.getSize(); i++){
                if (mTracks.get(i).getTrackID() != null){
                    res.add(mTracks.get(i).getTrackID());
                }
            }
        }
        return res;
    }

    /**
     * Return a user created playlist cover image. Returns null if there is none available.
     * @return Bitmap as custom playlist cover image (or null)
     */
    public Bitmap getPlaylistCover(){
        // Only an image set through setHeaderImage counts; artwork loaded from the server is never
        // returned here.
        Bitmap result = null;
        if (imgHeaderChanged){
            result = imgHeader;
        }
        return result;
    }

    /**
     * This method creates new ViewHolders. Note that it is responsible for this honor, no matter if the view is
     * recycled at any time when scrolling to a new item position.
     * @param parent A {@code ViewGroup}.
     * @param viewType The view type of the new {@code View}.
     * @return Returns a new {@code RecyclerView.ViewHolder}.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;

        // viewType comes from getItemViewType, which gives TYPE_HEADER only for position 0.
        if(viewType == TYPE_HEADER){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_title_header, parent, false);
            vh = new ViewHolderHeader(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_title, parent, false);
            vh = new ViewHolderItem(v);
        }
        return vh;
    }

    /**
     * This method is called if a ViewHolder has to be populated with content (after its creation, or during a
     * recycle event).
     * @param holderInput The target {@code ViewHolder} that has to be filled with the proper content.
     * @param position The position (in mTracks-List) that has to be rendered.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderInput, int position) {
        if (holderInput instanceof ViewHolderHeader){
            bindHeader((ViewHolderHeader) holderInput);
        }
        else {
            // Convert the adapter position to an mTracks index.
            final int actualPosition = position - 1;
            if (holderInput instanceof ViewHolderItem) {
                bindItem((ViewHolderItem) holderInput, actualPosition);
            }

        }
    }

    private void bindHeader(final ViewHolderHeader holder){
        holder.lytHeaderStats.setVisibility(View.GONE);
        // A user-chosen image takes precedence over the server artwork, and then no request is
        // made.
        if (imgHeaderChanged && imgHeader != null){
            holder.imgPlaylistHeader.setImageBitmap(imgHeader);
            holder.imgPlaylistHeader.setAlpha(1.f);
        } else {
            // Without a playlist id there is nothing to request, and the header keeps what it
            // already shows.
            if (mPlaylistId != null && !mPlaylistId.isEmpty()){
                InformationPasser.Manager.requestPlaylistArtwork(mPlaylistId, 450, 250,
                        new DataRequestListener<CacheableBitmap>() {
                            @Override
                            public void onDataAvailable(CacheableBitmap data) {
                                // Release the previous bitmap before taking the new one, so the
                                // holder holds at most one reference. onViewRecycled releases the
                                // last one. A null result leaves the header as it is.
                                if (data == null) return;
                                if (holder.bitmap != null){
                                    holder.bitmap.removeReferenceUse();
                                }
                                holder.bitmap = data;
                                holder.bitmap.registerReferenceUse();
                                holder.imgPlaylistHeader.setImageBitmap(data.getData());
                                holder.imgPlaylistHeader.setAlpha(1.f);
                            }

                            @Override
                            public void onError(HDServerRequestException exception) {
                                Crashlytics.logException(exception);
                                exception.printStackTrace();
                            }
                        }
                );
            }
            else {
                Log.d(TAG, "mPlaylistId = " + (mPlaylistId));
            }
        }
    }

    private void bindItem(final ViewHolderItem holder, final int position){
        final Track currentTrack = mTracks.get(position);
        /*--- Track image ---*/
        //Generate a placeholder image
        if (placeholder == null) placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.track_placeholder);
        // The placeholder is set first so a recycled row does not keep showing the previous
        // track's cover while the new one loads.
        ImageReplacer.setRoundedImageBitmapWithFade(holder.imgCover, placeholder);

        if (currentTrack.getTrackID() != null){
            //Cancel any previous image-request
            InformationPasser.Manager.cancelTask(holder.taskID, true);
            holder.taskID = InformationPasser.Manager.requestTrackArtwork(currentTrack.getTrackID(), 150,
                    new DataRequestListener<CacheableBitmap>() {
                        @Override
                        public void onDataAvailable(CacheableBitmap data) {
                            // A null result leaves the placeholder in place.
                            if (data != null){
                                // Drop the old reference before registering the new one, so each
                                // holder keeps at most one.
                                if (holder.bitmap != null){
                                    holder.bitmap.removeReferenceUse();
                                }
                                holder.imgCover.setImageBitmap(data.getData());
                                holder.bitmap = data;
                                holder.bitmap.registerReferenceUse();
                            }
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            Crashlytics.logException(exception);
                            exception.printStackTrace();
                        }
                    }
            );
        }

        // remove the item when the delete-icon is clicked
        holder.lytDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the mTracks index this row was bound with. notifyDataSetChanged
                // rebinds every row, and each rebind sets a new delete listener.
                mTracks.remove(position);
                notifyDataSetChanged();
            }
        });
        /*--- Track Title ---*/
        holder.txtTitle.setText(currentTrack.getTitle());

        /*--- Artist ---*/
        holder.txtArtist.setText(mTracks.get(position).getArtist());

        /*--- trackDisabled, when streamURL is empty ---*/
        if(currentTrack.getStreamURL().isEmpty())
            holder.itemView.setAlpha(.5f);
        else holder.itemView.setAlpha(1f);

        /*--- If item is pressed show grey color else background color ---*/
        // change background color if dragging
        final int dragState = holder.getDragStateFlags();
        // drag state updated
        if ((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            // The background is reset only when the drag state flag says it changed, so ordinary
            // rebinds keep the current background.
            int bgResId;
            // Resolved so rows that are not being dragged return to the theme's standard
            // touch-feedback background.
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);

            // item is the active (dragged) one
            if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.color.background_grey;
                // Clear the old background's drawable state before it is replaced by the grey
                // color.
                Drawable background = holder.containerTrackItem.getBackground();
                if (background != null) {
                    background.setState(new int[]{});
                }
            // dragging in progress
            } else if ((dragState & DraggableItemConstants.STATE_FLAG_DRAGGING) != 0) {
                // Rows that are not the dragged one get the theme background, both during a drag
                // and after it.
                bgResId = outValue.resourceId;
            } else {
                bgResId = outValue.resourceId;
            }
            holder.containerTrackItem.setBackgroundResource(bgResId);
        }
    }



    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holderInput) {
        // Releases the bitmap reference when a row is recycled. This balances the
        // registerReferenceUse in the request callbacks.
        super.onViewRecycled(holderInput);
        if (holderInput instanceof ViewHolderItem){
            ViewHolderItem holder = (ViewHolderItem)holderInput;
            //Clear bitmap from memory
            if (holder.bitmap != null){
                holder.bitmap.removeReferenceUse();
                holder.bitmap = null;
            }
        } else if (holderInput instanceof  ViewHolderHeader){
            ViewHolderHeader holder = (ViewHolderHeader)holderInput;
            if (holder.bitmap != null){
                holder.bitmap.removeReferenceUse();
                holder.bitmap = null;
            }
        }
    }

    @Override
    public int getItemCount() {
        //Add 1 for the header
        return (mTracks==null ? 1 : mTracks.getSize()+1);
    }

    /**
     * Return the view type of the item at position for the purposes
     * of view recycling.
     *
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.

     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * position. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Define the ViewHolder-Object for a single track-item
     */
    public class ViewHolderItem extends AbstractDraggableItemViewHolder {
        /**
         * Id of the pending artwork request, cancelled on the next bind; 0 before the first
         * request.
         */
        int taskID = 0;
        SeparatorLayout containerTrackItem;
        TextView txtTitle;
        TextView txtArtist;
        RoundedImageView imgCover;
        RelativeLayout lytDelete;
        ImageView imgDelete;
        CacheableBitmap bitmap;

        public ViewHolderItem(View view) {
            super(view);
            containerTrackItem = (SeparatorLayout)view.findViewById(R.id.containerTrackItem);
            txtTitle = (TextView)view.findViewById(R.id.txtTitle);
            txtArtist = (TextView)view.findViewById(R.id.txtArtist);
            imgCover = (RoundedImageView)view.findViewById(R.id.imgCover);
            // The like-button views of list_item_title serve as the delete control; the icon is
            // switched to a trash can below.
            lytDelete = (RelativeLayout) view.findViewById(R.id.likeLayout);
            imgDelete = (ImageView)view.findViewById(R.id.imgLike);
            imgDelete.setImageResource(R.drawable.trash);
        }
    }

    /**
     * Define the ViewHolder-Object for a header-View
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder implements View.OnClickListener{
        CacheableBitmap bitmap;
        ImageView imgPlaylistHeader; //Either user image or custom playlist image.
        LinearLayout lytHeaderStats;

        public ViewHolderHeader(View view) {
            super(view);
            imgPlaylistHeader = (ImageView)view.findViewById(R.id.imgPlaylistHeader);
            lytHeaderStats = (LinearLayout) view.findViewById(R.id.lytPlaylistHeaderStats);

            // The whole header view is clickable, not only the image.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when no listener is set.
            if(mHeaderClickListener != null) mHeaderClickListener.onItemClick(v);
        }
    }
    /**
     * Called when an item is moved by drag & drop and actually moved the corresponding items
     * in internal list.
     * @param fromPosition the original position of the target item.
     * @param toPosition the final position of the target item.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");
        //Subtract 1 to fix shift
        if (fromPosition != toPosition){
            Track item = mTracks.remove(fromPosition-1);
            mTracks.add(item, toPosition-1);
        }
    }

    /**
     * Called by draggable-adapter to springboard the check, if an item can start a drag movement
     * @param holder {@code ViewHolderItem} the ViewHolder that was pressed and started moving
     * @param position {@code int} The position at which the item has been pressed.
     * @param x {@code int} The x-position relative to the items view's top left corner
     * @param y {@code int} The y-position relative to the items view's top left corner
     * @return {@code boolean} TRUE if items drag movement can start, false if not.
     */
    @Override
    public boolean onCheckCanStartDrag(ViewHolderItem holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final View dragHandleView = holder.imgCover;
        Log.d(TAG, "onCheckCanStartDrag: y=" + y + ", x=" + x);
        // Only a touch inside the cover image starts a drag; touches elsewhere in the row do not.
        return ViewUtils.hitTest(dragHandleView, x, y);
    }

    /**
     * Get if the item allows to be moved down or up within a certain range (i. e. the header-item must not be moved).
     * In this case, limit the draggable range to start at 1 (to skip the header) and end at the end position.
     * @param holder ViewHolder of the item that is moved
     * @param position position of the item that is moved
     * @return the proper range, see description.
     */
    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolderItem holder, int position) {
        // The lower bound 1 keeps rows out of the header slot, and the upper bound is the last
        // adapter position. With 5 tracks, getItemCount is 6 and the range is 1..5.
        return new ItemDraggableRange(1, getItemCount()-1);
    }

    /**
     * Add a custom listener for the Header-Item's click event.
     * @param headerClickListener {@code OnHeaderClickedListener} the listener (usually defined in the activity).
     */
    public void setOnHeaderClickListener(OnHeaderClickListener headerClickListener){
        this.mHeaderClickListener = headerClickListener;
    }

    /**
     * Custom interface for the click-event on the header-view.
     */
    public interface OnHeaderClickListener {
        void onItemClick(View view);
    }
    /**
     * The custom clickListener that is defined when initializing the activity.
     */
    private OnHeaderClickListener mHeaderClickListener;

    /**
     * Marks the image as user-chosen. getPlaylistCover then returns it and bindHeader shows it
     * instead of requesting server artwork.
     */
    public void setHeaderImage(Bitmap img) {
        imgHeader = img;
        imgHeaderChanged = true;
        notifyItemChanged(0);
    }
}
