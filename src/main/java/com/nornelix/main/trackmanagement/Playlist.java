/*
 * Keeps tracks in a doubly linked chain of PlaylistItem nodes with a separately kept count. A play
 * pointer serves the IPlayable navigation, and an edit pointer is reused as a cursor by indexed
 * reads, inserts, removals and whole-chain walks. Indexed access walks from whichever end is
 * nearer. Adding or removing a track, and appending another playlist, reports the event to
 * registered PlaylistChangedListener objects. An optional inner Loader appends further pages as
 * play nears the tail, and when no page arrives a NextSongRequiredListener is asked instead.
 */
package com.nornelix.main.trackmanagement;

import android.os.Parcel;
import android.util.Log;

import com.nornelix.main.cache.cacheobjects.Cachable;
import com.nornelix.main.callbacks.NextSongRequiredListener;
import com.nornelix.main.callbacks.PlaylistChangedListener;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.NoNextPageException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class Playlist extends Cachable implements IPlayable {
	
	/**
	 * Paging helper tied to its enclosing playlist. currentPage counts pages already fetched and
	 * maxPagination caps it. lastPageRequested marks the page in flight, so loadNextPage refuses
	 * to run again until pageLoaded clears that mark.
	 */
	public abstract class Loader{
		private int currentPage;
		private int maxPagination;
		private int lastPageRequested;
		private final String TAG = Playlist.this.TAG+".Loader";

		/**
		 * start is the last page already held, so the first request asks for start+1. The value -1
		 * means no request is pending.
		 */
		public Loader(int start, int max){
			currentPage = start;
			maxPagination = max;
			lastPageRequested = -1;
		}
		/**
		 * Returns the page as a Playlist, or null. Throwing NoNextPageException marks the end of
		 * paging.
		 */
		public abstract Playlist loadPage(int page) throws NoNextPageException;

		/**
		 * Must be called with the page number once that request finishes, or loadNextPage stays
		 * blocked; any other page number leaves the mark alone.
		 */
		public void pageLoaded(int page){
			if(page == lastPageRequested){
				lastPageRequested = -1;
			}
		}

		/**
		 * Returns true only when a non-null page was fetched and its tracks appended to the
		 * enclosing playlist.
		 */
		public boolean loadNextPage(Playlist p){
			boolean loaded = false;
			if(currentPage < maxPagination && currentPage != lastPageRequested){
				// Example: with currentPage 2 and maxPagination 5, page 3 is requested and marked
				// pending. A second call before pageLoaded(3) sees currentPage equal to
				// lastPageRequested and does nothing.
				lastPageRequested = ++currentPage;
				Playlist loadedPage = null;
				try{
					loadedPage = loadPage(currentPage);
					if(loadedPage != null){
						Playlist.this.add(loadedPage);
						loaded = true;
					}
				}catch(NoNextPageException nnpe){
					// Lowers the cap to the page that failed, so the first test above stops every
					// later call.
					maxPagination = currentPage;
					Log.d(TAG,"reached unexpected end of pagination");
				}
			}
			return loaded;
		}
	}
	private final String TAG = "Playlist";
	
	/**
	 * ADD and REMOVE carry the affected index, and PLAYLIST_ADD carries the number of tracks
	 * appended. CURRENT is not raised in this class.
	 */
	public enum PlaylistEvent{REMOVE,ADD,CURRENT,PLAYLIST_ADD}
	private boolean mComplete = true;
	
	/**
	 * first and last are both null when the list is empty. playPointer is the position used by the
	 * current, next and previous calls. editPointer is a cursor that get, getSize, getAsCollection
	 * and the indexed edits overwrite.
	 */
	private PlaylistItem first;
	private PlaylistItem last;
	private PlaylistItem playPointer;
	private PlaylistItem editPointer;
	
	/**
	 * Kept by hand next to the links; getSize recounts the chain and logs any difference.
	 */
	private int size;
	
	private Loader loader;

	private NextSongRequiredListener nextSongRequiredListener;
	
	private Collection<PlaylistChangedListener> listeners;
	
	public boolean isComplete() {
		return mComplete;
	}
	public void setComplete(boolean complete) {
		this.mComplete = complete;
	}
	/**
	 * Acts only when both keys match. It copies size and each metadata field from other but keeps
	 * this playlist's own nodes and pointers. The equals calls run on this instance's fields, so
	 * all of them except mFollower must be non-null.
	 */
	public void merge(Playlist other){
		if(this.getKey().equals(other.getKey())){
			if(size != other.size){
				size = other.size;
			}
			
			if(!mPlaylistID.equals(other.mPlaylistID)) mPlaylistID = other.mPlaylistID;
			if(!mTitle.equals(other.mTitle)) mTitle = other.mTitle;
			if(!mType.equals(other.mType)) mType = other.mType;
			if(!mCreatedAt.equals(other.mCreatedAt)) mCreatedAt = other.mCreatedAt;
			if(!mLastUpdated.equals(other.mLastUpdated)) mLastUpdated = other.mLastUpdated;
			if(!mCreatorID.equals(other.mCreatorID)) mCreatorID = other.mCreatorID;
			if(mFollower == null || !mFollower.equals(other.mFollower)) mFollower = other.mFollower;
			if(!mAPITrackCount.equals(other.mAPITrackCount)) mAPITrackCount = other.mAPITrackCount;
			if(!mLikeCount.equals(other.mLikeCount)) mLikeCount = other.mLikeCount;
		}
		
	}
	/**
	 * Uses the track's key as the playlist key; mPlaylistID stays null.
	 */
	public Playlist(Track t){
		super(t.getKey());
		add(t);
	}
	
	/**
	 * Builds fresh nodes around the same Track objects, taken from getAsCollection. Metadata,
	 * loader and listeners are not carried over.
	 */
	public Playlist(Playlist playlist){
		this(playlist.getKey(),playlist.getAsCollection());
	}
	
	public Playlist(String playlistID){
		super(playlistID);
		mPlaylistID = playlistID;
	}
	
	/**
	 * creator must be non-null, since only its user ID is stored. Track count and like count stay
	 * null.
	 */
	public Playlist(String playlistID, String title, String type, Date createdAt, Date lastUpdated, User creator, List<ReducedUser> follower){
		super(playlistID);
		
			mPlaylistID = playlistID;
		
			mTitle = title;
		
			mType = type;
		
			mCreatedAt = createdAt;
		
			mLastUpdated = lastUpdated;
		
			mCreatorID = creator.getUserID();
		
			mFollower = follower;
	}
	
	/**
	 * A null argument leaves the matching field null, so partial data can be passed.
	 */
	public Playlist(String playlistID, String title, String type, Date createdAt, Date lastUpdated, String creatorID, List<ReducedUser> follower, Integer trackCount, Integer likeCount){
		super(playlistID);
		if(playlistID != null){
			mPlaylistID = playlistID;
		}
		if(title != null){
			mTitle = title;
		}
		if(type != null){
			mType = type;
		}
		if(createdAt != null){
			mCreatedAt = createdAt;
		}
		if(lastUpdated != null){
			mLastUpdated = lastUpdated;
		}
		if(creatorID != null){
			mCreatorID = creatorID;
		}
		if(follower != null){
			mFollower = follower;
		}
		if(trackCount != null){
			mAPITrackCount = trackCount;
		}
		if(likeCount != null){
			mLikeCount = likeCount;
		}
		
	}
	
	public Playlist(String key,Collection<Track> tracks){
		super(key);
		mPlaylistID = key;
		for(Track t : tracks){
			this.add(t);
		}
	}
	
	public Playlist(String key,Track[] trackArr){
		super(key);
		mPlaylistID = key;
		for(Track t : trackArr){
			this.add(t);
		}
	}
	
	/**
	 * Linear scan comparing each node's track ID with id; false for an empty list.
	 */
	public boolean contains(String id){
		boolean isContained = false;
		PlaylistItem currentItem = first;
		while(currentItem != null){
			if(currentItem.getTrack().getTrackID().equals(id)){
				isContained = true;
				break;
			}
			currentItem = currentItem.getNext();
		}
		return isContained;
	}
	
	public void addPlaylistChangedListener(PlaylistChangedListener l){
		// The listener collection is created on first registration, so removal needs at least one
		// prior add.
		if(listeners == null) listeners = new Vector<PlaylistChangedListener>();
		listeners.add(l);
	}
	
	public void removePlaylistChangedListener(PlaylistChangedListener l){
		listeners.remove(l);
	}
	
	public void setNextSongRequiredListener(NextSongRequiredListener l){
		nextSongRequiredListener = l;
	}
	
	private void notifyListeners(PlaylistEvent e, int position){
		if(listeners != null){
			for(PlaylistChangedListener listener : listeners){
				listener.playlistChanged(mPlaylistID, e, position);
			}
		}
	}
	
	/**
	 * Appends at the tail in constant time. A null track returns false with no event, and the ADD
	 * event carries the new last index.
	 */
	public boolean add(Track t){
		if(t == null){
			Log.e(TAG,"empty track");
			return false;
		}else{
			if(last == null){
				first = new PlaylistItem(t);
				last = first;
			}else{
				// The new node is linked back to the old tail before the tail moves onto it.
				last.setNext(new PlaylistItem(last,t,null));
				last = last.getNext();
			}
		}
		size++;
		notifyListeners(PlaylistEvent.ADD, size-1);
		return true;
	}
	
	/**
	 * Appends every track of p by passing its last index. An empty p gives -1, so nothing is
	 * added. getSize also walks p's chain and moves p's edit pointer.
	 */
	public void add(Playlist p){
		if(p != null){
			add(p, p.getSize()-1);
		}
	}
	
	// appends the first id+1 tracks of p
	public void add(Playlist p,int id){
		// id must be a valid index into p; a p with 4 tracks accepts 0 through 3.
		if(p != null && id >= p.getSize()){
			Log.d(TAG,"add: wrong id, size does not fit");
			return;
		}
		if(p != null && id >= 0){
			if(first == null){
				first = new PlaylistItem(p.first.getTrack());
				last = first;
			}else{
				last.setNext(new PlaylistItem(last,p.first.getTrack(),null));
				last = last.getNext();
			}
			// Example id 2: the first track was copied above, the loop copies p's second and third
			// tracks, and size grows by 3.
			PlaylistItem i = p.first;
			int index = 0;
			while(i.getNext() != null && index < id){
				i = i.getNext();
				last.setNext(new PlaylistItem(last,i.getTrack(),null));
				last = last.getNext();
				index++;
			}
			if(id >= p.getSize()){
				Log.d(TAG,"index too big at adding playlist: "+id+" should be max. "+(p.getSize()-1));
			}
			size+= id+1;
			notifyListeners(PlaylistEvent.PLAYLIST_ADD, id+1);
		}
		
	}
	
	/**
	 * Inserts so the new track sits at addingID and later tracks shift back by one; addingID equal
	 * to size appends. A null track or out-of-range index returns false.
	 */
	public boolean add(Track t,int addingID){
		if(t == null){
			Log.e(TAG,"empty track");
		}else if(addingID < 0 || addingID > size){
			Log.e(TAG,"add-id out of range: "+addingID+" size: "+size);
		}else{		
			if(size == 0){
				return add(t);
			}else{
				if(addingID == 0){
					first = new PlaylistItem(null,t,first);
					first.getNext().setPrevious(first);
				}else if(addingID == size){
					last = new PlaylistItem(last,t,null);
					last.getPrevious().setNext(last);
				}else{
					// Example size 5, addingID 3: the cursor finds the node now at index 3, and
					// the new node goes between it and index 2.
					setEditPointer(addingID);
					editPointer.getPrevious().setNext(new PlaylistItem(editPointer.getPrevious(),t,editPointer));
					// Must follow the previous line: the node before editPointer now links to the
					// new node, which becomes editPointer's back link.
					editPointer.setPrevious(editPointer.getPrevious().getNext());
				}
				size++;
				notifyListeners(PlaylistEvent.ADD,addingID);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlinks the node at removingID and returns its track, or logs and returns null when out of
	 * range. Removing index 0 from a one-track list clears first and last together.
	 */
	public Track remove(int removingID){
		if(removingID >= 0 && removingID < size){
			Track t;
			if(removingID == 0){
				t = first.getTrack();
				first = first.getNext();
				if(first != null) first.setPrevious(null); else last = null;
			}else if(removingID == size-1){
				t = last.getTrack();
				last = last.getPrevious();
				// size is at least 2 here, because a one-track list takes the index-0 branch, so
				// the new last exists.
				last.setNext(null);
			}else{
				setEditPointer(removingID);
				t = editPointer.getTrack();
				editPointer.getPrevious().setNext(editPointer.getNext());
				editPointer.getNext().setPrevious(editPointer.getPrevious());
				editPointer = editPointer.getNext();
			}
			size--;
			notifyListeners(PlaylistEvent.REMOVE,removingID);
			return t;
		}else{
			Log.e(TAG,"remove-id out of range: "+removingID+" "+size);
		}
		return null;
	}
	
	/**
	 * Removes the inclusive range start..end by relinking around it, not node by node. Only the
	 * start==end case goes through remove(int) and fires an event.
	 */
	public void remove(int start,int end){
		if(start >= 0 && start < size && start <= end && end >= 0 && end < size){
			if(start == end){
				remove(start);
			}else if(start == 0){
				if(end == size-1){
					last = null;
					first = null;
					size = 0;
				}else{
					// Example size 6, start 0, end 2: the cursor lands on index 2, index 3 becomes
					// first, and size drops by 3.
					setEditPointer(end);
					first = editPointer.getNext();
					first.setPrevious(null);
					size-=end+1;
				}
			}else if(end == size-1){ 
				setEditPointer(start);
				last = editPointer.getPrevious();
				last.setNext(null);
				size-=(end-start+1);
			}else{
				// The node at start is located and kept before the cursor moves to end, then the
				// neighbours outside the range are joined.
				setEditPointer(start);
				PlaylistItem startPointer = editPointer;		
				setEditPointer(end);
				startPointer.getPrevious().setNext(editPointer.getNext());
				editPointer.getNext().setPrevious(startPointer.getPrevious());
				size-=(end-start+1);
			}
		}else{
			Log.e(TAG,"remove-ids out of range: "+start+" "+end+" "+size);
		}
	}
	
	// walks from whichever end is closer
	private void setEditPointer(int id){
		// Out-of-range ids log and leave editPointer where it was.
		if(id >= size || id < 0){
			Log.e(TAG,"setEditPointer out of range: "+id+" size: "+size);
			return;
		}
		// Example size 10, id 7: 7 is at least 5, so the walk starts at last (index 9) and steps
		// back twice.
		if(id >= size/2){
			editPointer = last;
			for(int i = size-1;i>id;i--){
				editPointer = editPointer.getPrevious();
			}
		}else{
			editPointer = first;
			for(int i = 0;i<id;i++){
				editPointer = editPointer.getNext();
			}
		}
	}
	
	
	
	public Track get(int id){
		if(id < 0 || id >= size){
			Log.e(TAG,"get-id out of range: "+id+" size: "+size);
			return null;
		}
		setEditPointer(id);
		return editPointer.getTrack();	
	}

	/**
	 * The load runs before the range check for ids within the last two indices. An id one past the
	 * old end becomes valid if the load appended tracks. Example size 10: id 8 triggers a load,
	 * and id 10 is accepted only if size then exceeds 10.
	 */
	public void setPlayPointer(int id){
		if(id >= size-2 && loader != null){
			loader.loadNextPage(this);
		}
		if(id < 0 || id >= size){
			Log.e(TAG,"setPlayPointer-id out of range: "+id+" size: "+size);
			
			return;
		}
		if(id >= size/2){
			playPointer = last;
			for(int i = size-1;i>id;i--){
				playPointer = playPointer.getPrevious();
			}
		}else{
			playPointer = first;
			for(int i = 0;i<id;i++){
				playPointer = playPointer.getNext();
			}
		}
	}
	
	/**
	 * Null until a position has been chosen with setPlayPointer.
	 */
	public Track currentTrack(){
		if(playPointer == null){
			Log.e(TAG,"currentTrack called with no selected song");
			return null;
		}
		else{
			return playPointer.getTrack();
		}
	}
	
	/**
	 * A position must be set first, since both the checks and the advance dereference playPointer.
	 */
	public Track nextTrack(){
		// prefetch the next page when fewer than three tracks remain
		if(playPointer.getNext() == null || playPointer.getNext().getNext() == null || playPointer.getNext().getNext().getNext() == null){
			if(loader != null){
				boolean loaded = loader.loadNextPage(this);
				// With no new page, the listener is asked to add more. The advance below succeeds
				// only if a next node exists after that call.
				if(!loaded){
					if(nextSongRequiredListener != null){
						nextSongRequiredListener.nextSongRequired();
					}else{
						Log.e(TAG,"no nextSongRequiredListener");
					}
				}
			}
		}
		if(!hasNextTrack()){
			Log.e(TAG,"nextTrack called with no next Track available");
			return null;
		}else{
			playPointer = playPointer.getNext();
			return playPointer.getTrack();
		}
		
	}
	
	public Track previousTrack(){
		if(!hasPreviousTrack()){
			Log.e(TAG,"previousTrack called with no previous Track available");
			return null;
			
		}else{
			playPointer = playPointer.getPrevious();
			return playPointer.getTrack();
		}
		
	}
	
	/**
	 * Reads the neighbour without moving the play pointer or triggering a load.
	 */
	public Track peekNextTrack(){
		if(!hasNextTrack()){
			return null;
		}else{
			return playPointer.getNext().getTrack();
		}
	}
	
	public Track peekPreviousTrack(){
		if(!hasPreviousTrack()){
			return null;
		}else{
			return playPointer.getPrevious().getTrack();
		}
		
	}
	
	/**
	 * Needs a selected position, since playPointer is dereferenced.
	 */
	public boolean hasNextTrack(){
		return (playPointer.getNext() != null);		
	}
	
	public boolean hasPreviousTrack(){
		return (playPointer.getPrevious() != null);
	}
	
	/**
	 * Returns the stored size, but first walks the chain counting nodes and collecting titles so a
	 * mismatch can be logged. The walk costs linear time and leaves editPointer null.
	 */
	public int getSize(){
		StringBuilder el = new StringBuilder(200);
		editPointer = first;
		int count = 0;
		while(editPointer != null){
			count++;
			el.append(editPointer.getTrack().getTitle()+" $%$ ");
			editPointer = editPointer.getNext();
		}
		if(size != count){
			Log.d(TAG,"size is wrong: "+size+" actual elements: "+count);
			Log.d(TAG,"elements: "+el.toString());
		}
		return size;
	}
	
	/**
	 * Copies the first size track references in order into a new Vector, so size must match the
	 * chain.
	 */
	public Collection<Track> getAsCollection(){
		Collection<Track> tracks = new Vector<Track>(size);
		editPointer = first;
		for(int i = 0;i<size;i++){
			tracks.add(editPointer.getTrack());
			editPointer = editPointer.getNext();
		}
		return tracks;
	}
	
	public void setLoader(Loader l){
		loader = l;
	}
	public Loader getLoader(){
		return loader;
	}
	public String getPlaylistID(){
		return mPlaylistID;
	}
	public String getTitle(){
		return mTitle;
	}
	public void setTitle(String title){
		mTitle = title;
	}
	public String getType(){
		return mType;
	}
	public void setType(String type){
		mType = type;
	}
	public Date getCreatedAt(){
		return mCreatedAt;
	}
	public Date getLastUpdated(){
		return mLastUpdated;
	}
	public void setLastUpdated(Date lastUpdated){
		mLastUpdated = lastUpdated;
	}
	public String getCreator(){
		return mCreatorID;
	}
	/**
	 * A null creator leaves the stored ID unchanged.
	 */
	public void setCreator(User creator){
		if(creator != null) mCreatorID = creator.getUserID();
	}
	public List<ReducedUser> getFollower(){
		return mFollower;
	}
	public Integer getAPITrackCount(){
		return mAPITrackCount;
	}
	public void setAPITrackCount(int count){
		mAPITrackCount = count;
	}
	public Integer getLikeCount(){
		return mLikeCount;
	}
	public void shrinkForCache() {
	}
	public Object restoreFromParcel(Parcel p) {
		return null;
	}
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel parcel, int flags) {
	}
	
	@Override
	public String toString() {
		return "Playlist{" +
				"TAG='" + TAG + '\'' +
				", first=" + first +
				", last=" + last +
				", playPointer=" + playPointer +
				", editPointer=" + editPointer +
				", size=" + size +
				", mPlaylistID='" + mPlaylistID + '\'' +
				", mTitle='" + mTitle + '\'' +
				", mType='" + mType + '\'' +
				", mCreatedAt=" + mCreatedAt +
				", mLastUpdated=" + mLastUpdated +
				", mCreatorID=" + mCreatorID +
				", mFollower=" + mFollower +
				", listeners=" + listeners +
				'}';
	}

	/**
	 * getSize runs first, so any size mismatch is also logged before the titles.
	 */
	public void debugOutput(){
			if(getSize() == 0){
				Log.d(TAG,"playlist empty");
			}else{
				StringBuilder output = new StringBuilder("playlist:");
				setEditPointer(0);
				while(editPointer != null){
					output.append("   "+editPointer.getTrack().getTitle());
					editPointer = editPointer.getNext();
						
				}
				Log.d(TAG,output.toString());
				
			}
	}


	/**
	 * Metadata fields, overwritten by merge from another instance with the same key.
	 */
	private String mPlaylistID;
	
	private String mTitle;
	
	private String mType;
	
	private Date mCreatedAt;
	
	private Date mLastUpdated;
	
	private String mCreatorID;
	
	private List<ReducedUser> mFollower;
	
	/**
	 * Count supplied through a constructor or setter, held apart from size, which counts the nodes
	 * held.
	 */
	private Integer mAPITrackCount;
	
	private Integer mLikeCount;
	
}
