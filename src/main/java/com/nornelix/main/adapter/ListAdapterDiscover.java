/*
 * Feeds a RecyclerView with the tracks of a Playlist, optionally followed by a footer row, and
 * marks the track the player is on by hiding its texts and showing a play or pause icon. When
 * built with a MainUIActivity whose player service is set, it subscribes to player state changes.
 * Those changes, and highlightTrack, redraw rows through notifyItemNoImageUpdate, which bumps a
 * shared counter so bindItem keeps a loaded cover instead of requesting it again. Covers are
 * fetched asynchronously per row, reference-counted while a holder shows them and released in
 * onViewRecycled. destroy unsubscribes from the player once the list is no longer used.
 */
package com.nornelix.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.callbacks.PlayerStateChangedListener;
import com.nornelix.main.enums.PlayerState;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.player.MusicPlayerControl;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

public class ListAdapterDiscover extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public final String TAG = ListAdapterDiscover.class.getSimpleName();
    private Playlist mTracks; //will hold the list of all tracks inserted
    /**
     * Position of the row last bound as the playing track, or -1 before any such bind; set in
     * bindItem and used to redraw that row on player and highlight changes.
     */
    private int currentHighlight;

    /**
     * Set by a row's long-click listener, which runs before that row's context menu is created,
     * and returned by getContextMenuTrack.
     */
    private Track contextMenuTrack;
    /**
     * Id of the track to highlight, set by highlightTrack; while it is null or empty, no row is
     * highlighted.
     */
    private String currentTrackId;

    /**
     * Number of pending redraws requested by notifyItemNoImageUpdate; each bind of a row that
     * already shows its cover uses up one and skips reloading the image.
     */
    private int updatingPlayerStateCount = 0;

    /**
     * Last state seen by adaptToPlayerState, null until the first update, used to detect
     * play/pause transitions.
     */
    private PlayerState prevPlayerState;

    //View types
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    /**
     * Whether one extra row is counted after the tracks; change it only through setHasFooter so
     * the RecyclerView is notified.
     */
    private boolean hasFooter;

    /**
     * Decoded on the first bind that needs it and then shared by all rows.
     */
    private Bitmap placeholder;

    private Context context;

    //Listener
    private OnItemClickListener mItemClickListener;

    private MusicPlayerControl mMusicPlayerControl;
    private PlayerStateChangedListener mPlayerStateChangedListener;

    /**
     * The given playlist is used directly, so addItems appends to it. Player tracking is wired up
     * only when the activity is a MainUIActivity with a non-null player service; otherwise no row
     * is ever highlighted, because bindItem also requires mMusicPlayerControl.
     */
    public ListAdapterDiscover(Playlist myDataset, Activity activity)
    {
        mTracks = myDataset;
        currentHighlight = -1;
        this.context=activity;

        if(activity instanceof MainUIActivity)
        {
            mMusicPlayerControl = ((MainUIActivity)activity).mPlayerService;
        }

        // The listener is kept in a field so destroy can unregister the same instance.
        if(mMusicPlayerControl != null)
            mMusicPlayerControl.addPlayerStateChangedListener(mPlayerStateChangedListener = new PlayerStateChangedListener()
            {
                @Override
                public void playerStateChanged(PlayerState newState)
                {
                    adaptToPlayerState(newState);
                }
            });
    }

    public ListAdapterDiscover(Activity activity)
    {
        this(new Playlist("TempForAdapter"), activity);
    }

    /** Ends the player updates, once the list is gone. */
    public void destroy()
    {
        if(mMusicPlayerControl != null)
            mMusicPlayerControl.removePlayerStateChangedListener(mPlayerStateChangedListener);
    }


    public void setHasFooter(boolean setFooter)
    {
        if(hasFooter != setFooter)
        {
            hasFooter = setFooter;

            // The flag is set before notifying, so getItemCount already reflects the change and
            // the footer index equals the track count in both branches: with 10 tracks, turning it
            // on gives a count of 11 and inserts at 10, turning it off gives a count of 10 and
            // removes at 10.
            if(setFooter)
                notifyItemInserted(getItemCount() - 1);
            else
                notifyItemRemoved(getItemCount());
        }

    }

    // For Player stuff
    private void adaptToPlayerState(PlayerState state)
    {

        // Only a row that has been highlighted is redrawn: on the first update, on STOPPED so
        // bindItem drops the highlight, and when the player crosses between the playing side
        // (PLAYING, BUFFERING_PLAY) and the paused side (PAUSED, BUFFERING_PAUSE, or STOPPED as
        // the prior state). Other changes, such as PLAYING to BUFFERING_PLAY, leave the icon as it
        // is.
        if(currentHighlight > -1)
        {
            if(prevPlayerState != null)
            {
                if(state.equals(PlayerState.STOPPED))
                {
                    //Reset current Highlight
                    notifyItemNoImageUpdate(currentHighlight);
                }
                else if(((prevPlayerState.equals(PlayerState.BUFFERING_PLAY) ||
                        prevPlayerState.equals(PlayerState.PLAYING)) &&
                        (state.equals(PlayerState.PAUSED) || state.equals(PlayerState.BUFFERING_PAUSE))) ||
                        ((prevPlayerState.equals(PlayerState.PAUSED) || prevPlayerState.equals(PlayerState.STOPPED)
                                || prevPlayerState.equals(PlayerState.BUFFERING_PAUSE)) &&
                                (state.equals(PlayerState.PLAYING) || state.equals(PlayerState.BUFFERING_PLAY))))
                {
                    //Play Pause update
                    notifyItemNoImageUpdate(currentHighlight);
                }
            }
            else // first state update
            {
                notifyItemNoImageUpdate(currentHighlight);
            }
        }
        // Recorded even when nothing is highlighted, so the next transition is judged against the
        // real previous state.
        prevPlayerState = state;

    }

    /**
     * Marks the coming bind as a state-only redraw, so bindItem can keep this row's cover.
     */
    private void notifyItemNoImageUpdate(int item)
    {
        updatingPlayerStateCount++;
        notifyItemChanged(item);
    }

    public static interface OnItemClickListener
    {
        /**
         * isAlreadyPlaying is true when the clicked track's id equals the id last passed to
         * highlightTrack.
         */
        void onItemClick(View view, Playlist tracks, int pos, boolean isAlreadyPlaying);
    }
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener)
    {
        this.mItemClickListener = mItemClickListener;
    }


    /**
     * Appends the items to the current list of items to show
     * @param tracksToAdd List of Tracks
     */
    public void addItems(Playlist tracksToAdd)
    {
        // New tracks go after the current end; null entries of tracksToAdd are not appended.
        int beginInsert = mTracks.getSize();

        for(int i = 0; i < tracksToAdd.getSize();i++)
        {
            if(tracksToAdd.get(i) != null)
            {
                mTracks.add(tracksToAdd.get(i));
            }
        }
        notifyItemRangeInserted(beginInsert, tracksToAdd.getSize());
    }

    /**
     * Highlights the track with the given id and refreshes the previously highlighted item
     * @param id           track id of the item to highlight
     */
    public void highlightTrack(final String id)
    {
        // The id is stored first so both redraws below bind against it: the old row loses its
        // highlight and the new one gains it, while bindItem updates currentHighlight. An id not
        // in the list gives -1, and only the old row is redrawn.
        currentTrackId = id;
        if(currentHighlight >= 0)
            notifyItemNoImageUpdate(currentHighlight);

        int newItem = getPositionByTrackId(id);

        if(newItem != -1)
            notifyItemNoImageUpdate(newItem);
    }

    public Track getContextMenuTrack()
    {
        return contextMenuTrack;
    }

    private void setContextMenuTrack(Track track)
    {
        contextMenuTrack = track;
    }

    /**
     * Linear search over the playlist; the first match wins if ids repeat, and a null id or one
     * not found yields -1.
     */
    private int getPositionByTrackId(String id)
    {
        for(int i = 0; i < mTracks.getSize(); i++)
        {
            if(id != null && id.equals(mTracks.get(i).getTrackID()))
                return i;
        }

        return -1;
    }
    public class ViewHolderFooter extends RecyclerView.ViewHolder
    {
        private ProgressBar progressBar;

        public ViewHolderFooter(View view)
        {
            super(view);
            progressBar = (ProgressBar)view.findViewById(R.id.progDiscoverListFooter);
        }
    }

    // actual content
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        ImageView imgCover; // Cover image
        ImageView imgPlayPause;

        TextView txtTitle; // Track title
        TextView txtArtist; // Artist name
        TextView txtRank; // Rank number
        TextView txtLikes;
        LinearLayout containerLikes;

        /**
         * Cover whose reference use this holder registered; released in onViewRecycled.
         */
        CacheableBitmap bitmap;
        /**
         * Id of this holder's artwork request, cancelled before the next bind starts a new one.
         */
        int taskID;
        /**
         * Adapter position from the last bind, read by onClick.
         */
        int position;
        /**
         * True once the cover has arrived; lets a state-only redraw keep the current image.
         */
        boolean hasImage;

        public ViewHolderItem(View view)
        {
            super(view);

            taskID=0;

            txtTitle = (TextView)view.findViewById(R.id.txtDiscoverPrimary);
            txtArtist = (TextView)view.findViewById(R.id.txtDiscoverSecondary);
            txtLikes = (TextView)view.findViewById(R.id.txtDiscoverLikes);
            txtRank = (TextView)view.findViewById(R.id.txtDiscoverRank);

            imgCover = (ImageView)view.findViewById(R.id.imgDiscoverCover);
            imgPlayPause = (ImageView)view.findViewById(R.id.imgDiscoverPlayPause);

            containerLikes = (LinearLayout)view.findViewById(R.id.containerDiscoverLikes);

            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Both entries carry the clicked view's id as item id, so the id alone does not tell
            // them apart.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Read Post");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Add to Playlist");
        }



        @Override
        public void onClick(View v)
        {
            if (mItemClickListener != null) {
                boolean isAlreadyPlaying = false;

                if(currentTrackId != null && currentTrackId.equals(mTracks.get(position).getTrackID()))
                    isAlreadyPlaying = true;

                mItemClickListener.onItemClick(v, mTracks, position, isAlreadyPlaying);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder vh;

        // Any view type other than TYPE_ITEM gets the footer layout.
        if (viewType == TYPE_ITEM)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_discover, parent, false);
            vh = new ViewHolderItem(v);
        }
        else // footer
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_discover_footer, parent, false);
            vh = new ViewHolderFooter(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof ViewHolderItem)
            bindItem((ViewHolderItem) holder, position);
        else
            bindFooter((ViewHolderFooter) holder);
    }

    private void bindItem(final ViewHolderItem holder, final int position)
    {
        final Track currentTrack = mTracks.get(position);

        /*
            Avoids image flickering on player state updates: if the update was caused by a player
            state change and the item already shows its image, the image is not reloaded.
            Otherwise the placeholder is shown and the artwork is requested again.
         */

        if(updatingPlayerStateCount > 0 && holder.hasImage)
        {
            // One pending state redraw is used up here; a redraw of a row that has no cover yet
            // takes the else path and leaves the count for a later bind.
            updatingPlayerStateCount--;
        }
        else
        {
            // Default placeholder image
            if(placeholder == null)
                placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.track_placeholder);

            // The placeholder replaces any cover left in this recycled holder by a previous track
            // and stays while the request runs.
            holder.imgCover.setImageBitmap(placeholder);

            // Rows without a track id keep the placeholder and start no request.
            if(currentTrack.getTrackID() != null)
            {
                // The holder's earlier request is cancelled before a new one is started, and the
                // new id is stored for the next bind.
                InformationPasser.Manager.cancelTask(holder.taskID, true);
                holder.taskID = InformationPasser.Manager.requestTrackArtwork(
                        currentTrack.getTrackID(),
                        300,
                        new DataRequestListener<CacheableBitmap>()
                        {
                            @Override
                            public void onDataAvailable(CacheableBitmap data)
                            {
                                try
                                {
                                    // Runs when the artwork arrives; any exception here, such as
                                    // one from a null result, is printed and leaves the
                                    // placeholder showing.
                                    holder.imgCover.setImageBitmap(data.getData());
                                    holder.hasImage = true;

                                    /* new holder bitmap save as refrence and register*/
                                    holder.bitmap = data;
                                    // Registering marks the cached bitmap as in use until
                                    // onViewRecycled removes the reference.
                                    holder.bitmap.registerReferenceUse();
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(HDServerRequestException exception)
                            {
                                // Failed requests are reported to Crashlytics, and the placeholder
                                // stays.
                                Crashlytics.logException(exception);
                                exception.printStackTrace();
                            }
                        }
                );
            }

            if(updatingPlayerStateCount <= 0)
                updatingPlayerStateCount = 0;
        }

        holder.txtTitle.setText(currentTrack.getTitle());
        holder.txtArtist.setText(currentTrack.getArtist());

        // The rank is 1-based: position 0 shows "#1".
        holder.txtRank.setText("#" + (position + 1));
        holder.txtLikes.setText(currentTrack.getLikeCount() + "");

        // Stored for onClick, which reads the track at this position.
        holder.position = position;

        // Tracks with an empty stream URL are drawn half transparent.
        if(currentTrack.getStreamURL().isEmpty())
            holder.itemView.setAlpha(0.5f);
        else
            holder.itemView.setAlpha(1.0f);

        // The track is recorded before the long click is handled, and returning false leaves the
        // long press unconsumed, so the view still opens its context menu for this row.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                setContextMenuTrack(currentTrack);
                return false;
            }
        });

        //Handle current item and playing etc
        if( currentTrackId != null && !currentTrackId.isEmpty() &&
                currentTrackId.equals(currentTrack.getTrackID()) &&
                mMusicPlayerControl != null && !mMusicPlayerControl.getCurrentState().equals(PlayerState.STOPPED))
        {
            // Reached only when the highlight id is set, matches this track and the player exists
            // and is not STOPPED. The texts are hidden; the icon shows pause while playing or
            // buffering to play, and play while paused or buffering to pause. Any other state
            // leaves the icon as it was.
            currentHighlight = position;

            holder.txtTitle.setVisibility(View.INVISIBLE);
            holder.txtArtist.setVisibility(View.INVISIBLE);
            holder.txtRank.setVisibility(View.INVISIBLE);
            holder.containerLikes.setVisibility(View.INVISIBLE);


            //show the play or pause button depending on the player state
            PlayerState state = mMusicPlayerControl.getCurrentState();
            if(state.equals(PlayerState.BUFFERING_PLAY) || state.equals(PlayerState.PLAYING))
            {
                holder.imgPlayPause.setImageResource(R.drawable.miniplayer_pause);
                holder.imgPlayPause.setVisibility(View.VISIBLE);
            }
            else if(state.equals(PlayerState.PAUSED) || state.equals(PlayerState.BUFFERING_PAUSE))
            {
                holder.imgPlayPause.setImageResource(R.drawable.miniplayer_play);
                holder.imgPlayPause.setVisibility(View.VISIBLE);
            }

        }
        else
        {
            // Every other row shows its texts and no icon, which also clears a recycled holder
            // that was highlighted.
            holder.imgPlayPause.setVisibility(View.INVISIBLE);
            holder.txtTitle.setVisibility(View.VISIBLE);
            holder.txtArtist.setVisibility(View.VISIBLE);
            holder.txtRank.setVisibility(View.VISIBLE);
            holder.containerLikes.setVisibility(View.VISIBLE);
        }
    }

    private void bindFooter(final ViewHolderFooter holder)
    {
        /*Does not need information passed*/
    }

    @Override
    public int getItemCount()
    {

        // The footer adds one row after the tracks; with no playlist, the count is 1 with a footer
        // and 0 without.
        if(hasFooter)
            return (mTracks == null) ? 1 : mTracks.getSize() + 1;
        else
            return (mTracks == null) ? 0 : mTracks.getSize();
    }

    @Override
    public int getItemViewType(int position)
    {
        // A null entry at the position selects the footer layout.
        if(mTracks.get(position) == null)
            return TYPE_FOOTER;
        else
            return TYPE_ITEM;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        if(holder instanceof ViewHolderItem)
        {
            ViewHolderItem vh = (ViewHolderItem) holder;

            // Gives back this holder's hold on the cached cover before the view is reused.
            if (vh.bitmap != null)
            {
                vh.bitmap.removeReferenceUse();
                vh.bitmap = null;
            }

            // Cleared so a recycled row cannot record the previous track on long press before it
            // is bound again.
            vh.itemView.setOnLongClickListener(null);

            // Makes the next bind of this holder load a cover instead of treating it as a
            // state-only redraw.
            vh.hasImage = false;
        }

        super.onViewRecycled(holder);
    }
}
