/*
 * Feeds a RecyclerView with a list of tracks, optionally framed by a playlist header row and a
 * loading footer row, and shows each track's artwork, liked state, popularity trend and whether it
 * is the currently highlighted track. Tracks are appended to an internal Playlist through
 * addItems; when the user is logged in, the set of liked track ids is fetched from
 * InformationPasser.Manager, and new rows are announced only once both tracks and likes are ready.
 * A header shifts every adapter position by one, so binding, highlighting and insertion all
 * convert between adapter positions and track indices. Artwork loads asynchronously per holder,
 * with CacheableBitmap reference counts registered on bind and released on recycle. Row clicks and
 * header follower clicks go to registered listeners, while the like button sends the change to the
 * server and updates the local state at once.
 */
package com.nornelix.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;
import com.nornelix.main.views.SeparatorLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashSet;
import java.util.List;

/**
 * Rows are laid out as an optional header at position 0, then one row per track in mTracks, then
 * an optional footer at the last position.
 */
public class ListAdapterTitle extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final String TAG = ListAdapterTitle.class.getSimpleName();

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    /**
     * hasHeader is fixed by the constructor, while hasFooter starts false and changes only through
     * setHasFooter, which also notifies the RecyclerView.
     */
    private boolean hasHeader;
    private boolean hasFooter;

    private Context context;
    /**
     * Accumulates every track passed to addItems; all item indices used by bindItem and the click
     * listeners are indices into this playlist, not adapter positions.
     */
    private Playlist mTracks;
    /**
     * Track whose row was last long-pressed, set just before its context menu opens so the menu's
     * handler can read it through getTrack.
     */
    private Track mTrack;
    /**
     * Playlist whose artwork, like count and followers the header shows; null or empty makes
     * bindHeader skip those requests.
     */
    private String mPlaylistId;
    private OnItemClickListener mItemClickListener;
    private OnUserClickListener mUserClickListener;

    /**
     * Decoded lazily on first use in bindItem and then shared by every row, so each drawable is
     * decoded at most once per adapter.
     */
    private Bitmap placeholder, trendDown, trendUp;
    /**
     * Track index (not adapter position) of the row last bound as highlighted, or -1 before any
     * row has been highlighted.
     */
    private int currentHighlight;
    private String currentTrackId;

    /**
     * Ids of tracks the user likes; stays null until the likes request succeeds or the user likes
     * a track, and bindItem leaves like icons alone while it is null.
     */
    private HashSet<String> likedTracks;

    /**
     * isLoggedIn is read once in the constructor. Rows are only inserted once tracks are loaded
     * and either likes are loaded (or their request failed) or the user is logged out.
     */
    private boolean mTracksAvailable, mLikesAvailable, isLoggedIn;
    /**
     * Chooses the row layout: "popular" uses the layout with a trend icon, any other value the
     * plain title layout; it must not be null because equals is called on it.
     */
    private String mListType;
    /**
     * Id of the latest liked-tracks request, kept so a repeated updateLikes can cancel the earlier
     * one.
     */
    private int likeTaskId;


    /**
     * mTracks starts as an empty playlist so getItemCount and addItems can use it before any
     * tracks arrive; the likes request starts here only for a logged-in user.
     */
    public ListAdapterTitle(Context ctx, boolean hasHeader, String listType) {
        mTracks = new Playlist("TempForAdapter");
        likeTaskId = 0;
        this.context = ctx;
        this.currentHighlight = -1;
        this.hasHeader = hasHeader;
        this.mListType = listType;
        isLoggedIn = InformationPasser.Manager.isLoggedIn();
        if (isLoggedIn) {
            updateLikes();
        }
    }



    //------------------------------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------------------------------
    //region


    public void updateLikes() {
        // Two nested requests: first the current user, then that user's liked-track ids; if the
        // user comes back null, no likes are loaded and mLikesAvailable stays false.
        InformationPasser.Manager.requestCurrentUser(new DataRequestListener<User>() {
            @Override
            public void onDataAvailable(User data) {
                if (data != null) {
                    // Asks the manager to cancel the task id stored by a previous call before
                    // replacing it, so an older likes result is not meant to overwrite a newer
                    // one.
                    InformationPasser.Manager.cancelTask(likeTaskId, true);
                    likeTaskId = InformationPasser.Manager.requestReducedPlaylist("RPLP_LIKED_TRACKS", null, data.getUserID(), true, new DataRequestListener<List<String>>() {
                        @Override
                        public void onDataAvailable(List<String> data) {
                            // The set is rebuilt from scratch, so a like toggled locally before
                            // this result arrives is replaced by the server's list.
                            likedTracks = new HashSet<>(data.size());
                            for (int i = 0; i < data.size(); i++) {
                                likedTracks.add(data.get(i));
                            }
                            Log.d(TAG, "Likes available for mListType = " + mListType);

                            mLikesAvailable = true;

                            // If tracks were added while likes were pending, addItems skipped its
                            // insert notification, so a full refresh here makes those rows appear
                            // with their like state.
                            if (mTracksAvailable) {
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            Crashlytics.logException(exception);
                            exception.printStackTrace();
                            // The tracks are shown without likes rather than not at all.
                            mLikesAvailable = true;
                            if (mTracksAvailable) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(HDServerRequestException exception) {
                Crashlytics.logException(exception);
                exception.printStackTrace();
            }
        });
    }

    /**
     * Refreshes the previously highlighted row and the row of the new id; bindItem then draws each
     * one according to currentTrackId.
     */
    public void highlightTrack(String id) {
        this.currentTrackId = id;
        if (currentHighlight >= 0) {
            if (hasHeader) {
                // currentHighlight holds a track index, so one is added for the header to reach
                // the adapter position passed to notifyItemChanged.
                currentHighlight ++;
            }
            notifyItemChanged(currentHighlight);
        }
        // An id not found among the tracks gives -1, and then only the old row is refreshed.
        int newItem = getPositionCurrentTrack(id);
        if (newItem != -1) {
            if (hasHeader) {
                newItem++;
            }
            notifyItemChanged(newItem);
        }
    }

    public Track getTrack() {
        return mTrack;
    }

    private void setTrack(Track track) {
        mTrack = track;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnUserClickListener(OnUserClickListener userClickListener) {
        mUserClickListener = userClickListener;
    }

    /**
     * Does nothing when the flag already matches. With a header and 5 tracks, turning the footer
     * on makes the count 7 and inserts at 6; turning it off makes the count 6 again and removes at
     * 6, the old footer slot.
     */
    public void setHasFooter(boolean setFooter) {
        if (hasFooter != setFooter) {
            hasFooter = setFooter;
            if (setFooter) {
                notifyItemInserted(getItemCount() - 1);
            } else {
                notifyItemRemoved(getItemCount());
            }
        }
    }

    /**
     * Appends tracks after the existing ones; a null playlist is ignored. Track indices shift by
     * one for the header, so with a header and 10 tracks already present, adding 5 inserts at
     * adapter position 11.
     */
    public void addItems(Playlist playlist, String playlistId) {
        if (playlist != null) {

            int beginInsert = mTracks.getSize();
            if (hasHeader) {
                // A new or first playlist id refreshes the header row so bindHeader can load the
                // matching artwork and followers.
                if (this.mPlaylistId == null || !this.mPlaylistId.equals(playlistId)) {
                    this.mPlaylistId = playlistId;
                    Log.d(TAG, "Set mPlaylistId to " + mPlaylistId);
                    notifyItemChanged(0);
                }
                beginInsert++;
            }

            for (int i = 0; i < playlist.getSize(); i ++) {
                // Null entries are skipped and only logged, so they never reach bindItem.
                if (playlist.get(i) != null) {
                    mTracks.add(playlist.get(i));
                } else {
                    Log.d(TAG, "Item " + i + " is null");
                }
            }

            // Set before the check below so that a likes result arriving later knows tracks are
            // waiting and calls notifyDataSetChanged.
            mTracksAvailable = true;

            // While a logged-in user's likes are still loading, the insert notification is held
            // back; the likes callback refreshes everything once they arrive.
            if (mLikesAvailable || isLoggedIn == false) {
                notifyItemRangeInserted(beginInsert, playlist.getSize());
                Log.d(TAG, "notifying range starting at " + beginInsert + " with " + playlist.getSize() + " items.");
            }
        }
    }



    //endregion
    //------------------------------------------------------------------------------------------------------------


    //------------------------------------------------------------------------------------------------------------
    // Lifecycle Methods
    //------------------------------------------------------------------------------------------------------------
    //region


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // The header type is honoured only when hasHeader is true; any type other than header or
        // item gets the footer layout.
        if (hasHeader && viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_title_header, parent, false);

            vh = new ViewHolderHeader(v);
        } else if (viewType == TYPE_ITEM){
            View v;

            // The popular layout carries the trend image that ViewHolderItem and bindItem look
            // for.
            if (mListType.equals("popular")){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_title_popular, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_title, parent, false);
            }

            vh = new ViewHolderItem(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_footer, parent, false);

            vh = new ViewHolderFooter(v);
        }

        return vh;
    }

    /**
     * Linear scan that returns the track index of the first track with this id, or -1 when the id
     * is null or no track matches.
     */
    private int getPositionCurrentTrack(String id) {
        for (int i = 0; i < mTracks.getSize(); i++) {
            if (id != null && id.equals(mTracks.get(i).getTrackID())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Removes the header offset so that position becomes a track index for bindItem; the
        // footer ignores the shifted value.
        if (hasHeader) {
            if (holder instanceof ViewHolderHeader) {
                bindHeader((ViewHolderHeader) holder);
                return;
            }
            position--;
        }

        if (holder instanceof ViewHolderItem) {
            bindItem((ViewHolderItem) holder, position);
        } else if (holder instanceof ViewHolderFooter) {
            bindFooter((ViewHolderFooter) holder);
        }
    }

    /**
     * Each bind creates a fresh follower adapter and layout manager for the horizontal list, so a
     * rebound header never keeps followers from an earlier playlist.
     */
    private void bindHeader(final ViewHolderHeader holder) {
        if (mPlaylistId != null && !mPlaylistId.isEmpty()) {
            // Requests 450 by 250 artwork for the playlist; a bitmap already held by this holder
            // is released before the new one is registered, keeping one reference per holder.
            InformationPasser.Manager.requestPlaylistArtwork(mPlaylistId, 450, 250, new DataRequestListener<CacheableBitmap>() {
                @Override
                public void onDataAvailable(CacheableBitmap data) {
                    if (data != null) {
                        if (holder.bitmap != null) {
                            holder.bitmap.removeReferenceUse();
                        }
                        holder.bitmap = data;
                        holder.bitmap.registerReferenceUse();
                        holder.imgPlaylistHeader.setImageBitmap(data.getData());
                        holder.imgPlaylistHeader.setAlpha(1f);
                    }
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                }
            });

            if (holder.lstLikedUsers != null) {
                holder.lstLikedUsers.setHasFixedSize(true);

                final ListAdapterPlaylistUser followerAdapter = new ListAdapterPlaylistUser();
                holder.lstLikedUsers.setAdapter(followerAdapter);

                LinearLayoutManager layoutManager = new LinearLayoutManager(context.getApplicationContext());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.lstLikedUsers.setLayoutManager(layoutManager);

                // Fills the follower list and like count once the playlist details arrive;
                // follower clicks are forwarded to mUserClickListener with the user's id.
                InformationPasser.Manager.requestPlaylistInformation(mPlaylistId,new DataRequestListener<Playlist>() {
                    @Override
                    public void onDataAvailable(Playlist data) {
                        if (data != null) {
                            if (data.getFollower() != null) {
                                followerAdapter.addItems(data.getFollower());
                                followerAdapter.setOnItemClickListener(new ListAdapterPlaylistUser.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View v, String userId) {
                                        if (mUserClickListener != null) {
                                            mUserClickListener.onUserClick(v, userId);
                                        }
                                    }
                                });
                            }
                            // getLikeCount is called on a non-null playlist and converted with
                            // toString for display.
                            holder.txtLikeCount.setText(data.getLikeCount().toString());
                        }
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        Crashlytics.logException(exception);
                        exception.printStackTrace();
                    }
                });
            }
        } else {
            Log.d(TAG, "mPlaylistId = " + mPlaylistId);
            // Without a playlist id the follower list is still set up, but stays empty and no
            // artwork or like count is requested.
            if (holder.lstLikedUsers != null) {
                holder.lstLikedUsers.setHasFixedSize(true);

                final ListAdapterPlaylistUser followerAdapter = new ListAdapterPlaylistUser();
                holder.lstLikedUsers.setAdapter(followerAdapter);

                LinearLayoutManager layoutManager = new LinearLayoutManager(context.getApplicationContext());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.lstLikedUsers.setLayoutManager(layoutManager);
            }
        }
    }

    /**
     * position here is a track index, already adjusted for the header by onBindViewHolder.
     */
    private void bindItem(final ViewHolderItem holder, final int position) {
        final Track currentTrack = mTracks.get(position);

        // Like icons are set only once likedTracks exists, so rows bound before likes load show
        // whatever icon the holder last had.
        if (holder.imgLike != null && likedTracks != null) {

            if (likedTracks.contains(currentTrack.getTrackID())) {
                holderUpdateLike(holder, true);
            } else {
                holderUpdateLike(holder, false);
            }
        }

        // hasImage stays true while the holder keeps its artwork and is cleared in onViewRecycled,
        // so a rebind of an unrecycled holder skips the artwork request.
        if (!holder.hasImage) {
            if (placeholder == null) {
                placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.track_placeholder);
            }
            holder.imgCover.setImageBitmap(placeholder);

            if (currentTrack.getTrackID() != null) {
                // The holder may still have a request running for the track it showed before, so
                // that task is cancelled before its id is replaced.
                InformationPasser.Manager.cancelTask(holder.taskID, true);
                holder.taskID = InformationPasser.Manager.requestTrackArtwork(currentTrack.getTrackID(), 150, new DataRequestListener<CacheableBitmap>() {
                    @Override
                    public void onDataAvailable(CacheableBitmap data) {
                        // The old bitmap reference is released even when data is null, leaving the
                        // holder with no bitmap and the placeholder on screen.
                        if (holder.bitmap != null) {
                            holder.bitmap.removeReferenceUse();
                        }
                        holder.bitmap = data;
                        if (data != null) {
                            holder.imgCover.setImageBitmap(data.getData());
                            holder.hasImage = true;
                            holder.bitmap.registerReferenceUse();
                        }
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        Crashlytics.logException(exception);
                    }
                });
            }
        }

        //Check to see if there is a problem here when replacing tracks
        if (currentTrack.getTrend() != null && mListType.equals("popular") && holder.imgTrend != null){

            if (trendDown == null){
                trendDown = BitmapFactory.decodeResource(context.getResources(), R.drawable.trend_down);
            }
            if (trendUp == null) {
                trendUp = BitmapFactory.decodeResource(context.getResources(), R.drawable.trend_up);
            }

            // Only "up" and "down" are mapped to images; the trend is set only for popular lists
            // whose layout has the image view.
            if (currentTrack.getTrend().equals("up")){
                holder.imgTrend.setImageBitmap(trendUp);
            } else if (currentTrack.getTrend().equals("down")){
                holder.imgTrend.setImageBitmap(trendDown);
            }
        }

        holder.lytLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLoggedIn was read once in the constructor, so logging in later does not enable
                // liking in this adapter.
                if (isLoggedIn) {
                    // The holder's liked flag, kept by holderUpdateLike, decides whether this tap
                    // likes or dislikes.
                    if (!holder.liked) {
                        InformationPasser.Manager.likeTrack(currentTrack.getTrackID(), new DataRequestListener<Void>() {
                            @Override
                            public void onDataAvailable(Void data) {

                            }

                            @Override
                            public void onError(HDServerRequestException exception) {
                                Crashlytics.logException(exception);
                                exception.printStackTrace();
                            }

                        });
                        // The local set and the icon change immediately without waiting for the
                        // server; a failed request is only logged and leaves the local state
                        // changed.
                        if (likedTracks != null) {
                            likedTracks.add(currentTrack.getTrackID());
                        } else {
                            // A like made before the likes request has finished creates the set,
                            // so bindItem starts showing like icons from then on.
                            likedTracks = new HashSet<>();
                            likedTracks.add(currentTrack.getTrackID());
                        }
                        holderUpdateLike(holder, true);
                    } else {
                        InformationPasser.Manager.dislikeTrack(currentTrack.getTrackID(), new DataRequestListener<Void>() {
                            @Override
                            public void onDataAvailable(Void data) {

                            }

                            @Override
                            public void onError(HDServerRequestException exception) {
                                Crashlytics.logException(exception);
                                exception.printStackTrace();
                            }
                        });
                        if (likedTracks != null) {
                            likedTracks.remove(currentTrack.getTrackID());
                        }
                        holderUpdateLike(holder, false);
                    }
                } else {
                    Toast.makeText(context, "Please log in to like a track.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.txtTitle.setText(currentTrack.getTitle());
        holder.txtArtist.setText(mTracks.get(position).getArtist());
        // Kept on the holder so ViewHolderItem.onClick can pass the track index to the item click
        // listener.
        holder.position = position;
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the view still builds its
                // context menu after the track has been stored for getTrack.
                setTrack(currentTrack);
                return false;
            }
        });

        // Tracks with an empty stream URL are dimmed to half opacity; the else branch resets alpha
        // because holders are reused.
        if (currentTrack.getStreamURL().isEmpty()) {
            holder.itemView.setAlpha(.5f);
        }
        else {
            holder.itemView.setAlpha(1f);
        }

        // Matches the row against currentTrackId set by highlightTrack and records its track index
        // for the next highlight change.
        if (currentTrackId != null && !currentTrackId.isEmpty() && currentTrackId.equals(currentTrack.getTrackID())) {
            currentHighlight = position;
            holder.containerTrackItem.setBackgroundColor(context.getResources().getColor(R.color.background_grey));
            holder.containerTrackItem.setHighlighted(true);
        }
        else {
            // A row that is not highlighted gets the theme's selectableItemBackground again,
            // undoing any grey background left from an earlier bind of this holder.
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            holder.containerTrackItem.setBackgroundResource(outValue.resourceId);
            holder.containerTrackItem.setHighlighted(false);
        }
    }

    private void bindFooter(ViewHolderFooter holder) {
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof ViewHolderItem ) {
            ViewHolderItem vh = (ViewHolderItem) holder;

            if (vh.bitmap != null) {
                vh.bitmap.removeReferenceUse();
                vh.bitmap = null;
            }
            // Forces bindItem to show the placeholder and request artwork again for whatever track
            // the holder is bound to next.
            vh.hasImage = false;
            vh.itemView.setOnLongClickListener(null);
        } else if (holder instanceof ViewHolderHeader){
            ViewHolderHeader vh = (ViewHolderHeader) holder;
            if (vh.bitmap != null) {
                vh.bitmap.removeReferenceUse();
                vh.bitmap = null;
            }
        }
    }

    /**
     * Keeps the heart icon and the holder's liked flag in step; the like click handler decides
     * from that flag.
     */
    private void holderUpdateLike(ViewHolderItem holder, boolean liked) {
        if (liked) {
            holder.imgLike.setImageResource(R.drawable.heart_red);
            holder.liked = true;

        } else {
            holder.imgLike.setImageResource(R.drawable.heart);
            holder.liked = false;
        }
    }

    @Override
    public int getItemCount() {
        // Header and footer each add one row to the tracks; with both and 3 tracks the count is 5,
        // giving header at 0, tracks at 1 to 3 and footer at 4.
        int additionalItems = 0;

        if (hasHeader) {
            additionalItems++;
        }
        if (hasFooter) {
            additionalItems++;
        }

        if (mTracks != null) {
            additionalItems += mTracks.getSize();
        }

        return additionalItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header when present. The footer, when on, is the last position.
        return (hasHeader && position == 0) ? TYPE_HEADER : (hasFooter && position == getItemCount() - 1) ? TYPE_FOOTER : TYPE_ITEM;
    }


    //endregion
    //------------------------------------------------------------------------------------------------------------


    //------------------------------------------------------------------------------------------------------------
    // ViewHolder class definitions
    //------------------------------------------------------------------------------------------------------------
    //region


    public class ViewHolderFooter extends RecyclerView.ViewHolder {
        /**
         * Looked up from the footer layout and kept with the holder; bindFooter sets nothing on
         * it.
         */
        private ProgressBar progressBar;

        public ViewHolderFooter(View view) {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.progListFooter);
        }
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Id of this holder's pending artwork request, passed to cancelTask before a new request
         * replaces it.
         */
        int taskID = 0;
        /**
         * Track index of the bound row, written by bindItem and read by onClick.
         */
        int position;
        boolean hasImage, liked;
        TextView txtTitle, txtArtist;
        ImageView imgTrend;
        RoundedImageView imgCover;
        SeparatorLayout containerTrackItem;
        RelativeLayout lytLike;
        ImageView imgLike;
        /**
         * Artwork whose reference count this holder has registered; released on replacement and on
         * recycle.
         */
        CacheableBitmap bitmap;

        public ViewHolderItem(View view) {
            super(view);

            containerTrackItem = (SeparatorLayout)view.findViewById(R.id.containerTrackItem);
            txtTitle = (TextView)view.findViewById(R.id.txtTitle);
            txtArtist = (TextView)view.findViewById(R.id.txtArtist);
            imgCover = (RoundedImageView)view.findViewById(R.id.imgCover);
            lytLike = (RelativeLayout)view.findViewById(R.id.likeLayout);
            imgLike = (ImageView)view.findViewById(R.id.imgLike);
            liked = false;

            // Only the popular layout is searched for the trend view; otherwise imgTrend stays
            // null and bindItem skips the trend.
            if (mListType.equals("popular")){
                imgTrend = (ImageView)view.findViewById(R.id.imgTrend);
            }

            view.setOnCreateContextMenuListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Both menu entries use the view's id as item id; the row's track is available through
            // getTrack, set by the long-click listener.
            menu.add(0, v.getId(), 0, "Read Post");
            menu.add(0, v.getId(), 0, "Add to Playlist");
        }

        @Override
        public void onClick(View v) {
            // Passes the whole track list and the track index, so listeners index into tracks
            // directly without a header offset.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, mTracks, position);
            }
        }
    }

	/**
	 * Holds the header's artwork, like count and follower list views, plus the artwork bitmap
	 * whose reference it registered.
	 */
	public class ViewHolderHeader extends RecyclerView.ViewHolder {
        ImageView imgPlaylistHeader;
        TextView txtLikeCount;
        RecyclerView lstLikedUsers;
        CacheableBitmap bitmap;

        public ViewHolderHeader(View view) {
            super(view);

			imgPlaylistHeader = (ImageView)view.findViewById(R.id.imgPlaylistHeader);
            txtLikeCount = (TextView)view.findViewById(R.id.txtPlaylistHeaderLikeCount);
            // Looked up by id; bindHeader checks it for null before setting up the follower list.
            lstLikedUsers = (RecyclerView)view.findViewById(R.id.listPlaylistUser);
        }
	}


    //endregion
    //------------------------------------------------------------------------------------------------------------


    //------------------------------------------------------------------------------------------------------------
    // Interfaces
    //------------------------------------------------------------------------------------------------------------
    //region


    public interface OnItemClickListener {
        /**
         * position is an index into tracks, not an adapter position.
         */
        void onItemClick(View v, Playlist tracks, int position);
    }

    public interface OnUserClickListener {
        /**
         * Called with the id of a follower tapped in the header's follower list.
         */
        void onUserClick(View v, String userId);
    }


    //endregion
    //------------------------------------------------------------------------------------------------------------
}
