/*
 * Shows a user's playlists in a RecyclerView, with an optional header row for creating a playlist
 * at the top and an optional footer row holding a progress bar at the end. getItemCount and
 * getItemViewType work out the row layout from the hasHeader and hasFooter flags plus mPlaylists.
 * onBindViewHolder subtracts one from the adapter position when the header is present, so every
 * insert notification must add the same offset. Item rows load artwork asynchronously through
 * InformationPasser.Manager and keep a reference use on the returned CacheableBitmap, which
 * onViewRecycled releases. The header's add button checks the typed title, requests creation and
 * appends the result through addItem.
 */
package com.nornelix.main.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.fragments.UserFragment;
import com.nornelix.main.trackmanagement.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list of Playlists.
 * hasHeader is set by the constructor: true when a header is used, false when only a list of Playlists is displayed.
 * 
 */
public class ListAdapterPlaylist extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static String TAG = ListAdapterPlaylist.class.getSimpleName();
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    
    private FragmentActivity activity;
    private ArrayList<Playlist> mPlaylists;
    /**
     * Fixed at construction. When true, every playlist sits one adapter position after its index
     * in mPlaylists.
     */
    private boolean hasHeader;
    /**
     * Changed only through setHasFooter, which also sends the matching insert or remove
     * notification.
     */
    private boolean hasFooter;
    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, Playlist clickedItem);
    }
    /**
     * hasHeader is set true when list of Playlists is user's playlists and user is AppUser of application. 
     * Header with "Add Playlist" Button will be shown
     * @param activity
     * @param type
     * @param isCurrentUser
     */
    public ListAdapterPlaylist(FragmentActivity activity, String type, boolean isCurrentUser) {
    	// The header is enabled only for type "user" together with isCurrentUser true; any other
    	// combination leaves hasHeader false. type must not be null, since equals is called on it.
    	this.activity = activity;
    	if(type.equals("user") && isCurrentUser == true) 
    		hasHeader = true;
    	mPlaylists = new ArrayList<Playlist>();
    }
    public void addItems(List<Playlist> playlists) {
    	// A null list is ignored and sends no notification.
    	if(playlists != null) {
    		// Taken before appending, so it marks the adapter position of the first new item,
    		// past the header when there is one.
    		int beginInsert = mPlaylists.size() + (hasHeader ? 1 : 0);
    		// Counts down for each null entry skipped below, so the notification covers only the
    		// rows actually appended. Example: with a header and 3 playlists, adding [A, null, B]
    		// notifies 2 items starting at position 4.
    		int itemCount = playlists.size();
    		for (int i = 0; i < playlists.size(); i++) {
    			if(playlists.get(i) != null)
    				mPlaylists.add(playlists.get(i));
    			else {
    				itemCount--;
    				Log.d(TAG, "Item " + i + " is null");
    			}
    		}
    		notifyItemRangeInserted(beginInsert, itemCount);
    		Log.d(TAG, "notifying range starting at " + beginInsert+" with " + itemCount+" items.");
    	}
    }
    /**
     * Adds a single item to the list and notifies. Notification used at creation of new playlist.
     * @param p
     */
    public void addItem(Playlist p) {
    	if (p != null) {
    		mPlaylists.add(p);
    		// After the append, the list size equals the new row's adapter position when the
    		// header occupies position 0.
    		notifyItemInserted(mPlaylists.size());
    	}
    }
    /**
     * set hasFooter True when list uses a footer with a ProgressBar, set false when list is complete.
     * @param setFooter
     */
    public void setHasFooter(boolean setFooter) {
    	// Does nothing when the flag is unchanged, so repeated calls send no duplicate
    	// notifications.
    	if (hasFooter != setFooter) {
    		this.hasFooter = setFooter;
    		// The flag is updated before notifying, so getItemCount already reflects the new
    		// state. Showing the footer inserts at the last position, and hiding it removes at the
    		// old last position. Example: a header plus 3 playlists gives a count of 5 with the
    		// footer at 4; after hiding, the count is 4, so position 4 is removed.
    		if (setFooter)
    			notifyItemInserted(getItemCount()-1);
    		else 
    			notifyItemRemoved(getItemCount());
    	}
    }
    /**
     * Returns the list of currently-shown playlists so the data can be reused externally
     * @return
     */
    public List<Playlist> getItems() {
    	// Returns the live backing list rather than a copy, so changes made through it send no
    	// adapter notifications.
    	return mPlaylists;
    }
    
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
    	mItemClickListener = itemClickListener;
    }
    
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;
		// Any view type other than header or item inflates the footer layout, and so does the
		// header type when hasHeader is false.
		if (hasHeader && viewType == TYPE_HEADER) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_playlists_header, parent, false);
			vh = new ViewHolderHeader(v);
		}
		else if (viewType == TYPE_ITEM){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_playlist, parent, false);
			vh = new ViewHolderItem(v);
		}
		else {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_footer, parent, false);
			vh = new ViewHolderFooter(v);
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// If a header is used, binds it at position 0 and shifts the position of every other item by one
		if (hasHeader) {
			if (holder instanceof ViewHolderHeader) {
				bindHeader((ViewHolderHeader) holder);
				return;
			}
			else 
				position -= 1;
		}
		// Footers take no data, so only item holders use the shifted position as an index into
		// mPlaylists.
		if (holder instanceof ViewHolderItem) {
			bindItem((ViewHolderItem) holder, position);
		}
		else if (holder instanceof ViewHolderFooter) {
			bindFooter((ViewHolderFooter) holder);
		}
		
	}
	public void bindHeader(final ViewHolderHeader holder) {
		// The listener is set again on every bind and reads the EditText content at click time,
		// not at bind time.
		holder.imgAddPlaylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAddPlaylist(holder.edtAddPlaylist, holder.edtAddPlaylist.getText().toString());
			}
		});		
	}

	public void bindItem(final ViewHolderItem holder, int position) {
		final Playlist currentItem = mPlaylists.get(position);
		if (currentItem != null) {
			// Resets the image to the grey background first so a reused row does not keep the
			// previous playlist's artwork while the new request is pending.
			holder.imgPlaylist.setImageResource(R.color.background_grey);
			InformationPasser.Manager.cancelTask(holder.taskID, true); //clears possibly unfinished Task in holder assoziated with this image
			holder.taskID = InformationPasser.Manager.requestPlaylistArtwork(currentItem.getPlaylistID(), 450, 145, new DataRequestListener<CacheableBitmap>() {
				@Override
				public void onDataAvailable(CacheableBitmap data) {
					// Releases the use held on the previously shown bitmap before registering one
					// on the new bitmap, so each holder keeps at most one registered use. A null
					// result clears the holder's bitmap and leaves the grey background in place.
					if (holder.bitmap != null)
						holder.bitmap.removeReferenceUse();
					holder.bitmap = data;
					if (data != null) {
						holder.bitmap.registerReferenceUse();
						holder.imgPlaylist.setImageBitmap(data.getData());
					}
				}
				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();
				}
			});	
			// Titles are parsed as HTML, so entities and markup in a title are rendered rather
			// than shown literally.
			holder.txtPlaylistName.setText(Html.fromHtml(currentItem.getTitle()));
			holder.txtPlaylistSize.setText(currentItem.getAPITrackCount() + " Songs");
			// currentItem is captured per bind, so a click reports the playlist shown when the row
			// was last bound.
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null)
						mItemClickListener.onItemClick(holder.view, currentItem);
				}
			});
		}
	}

	public void bindFooter(ViewHolderFooter holder) {
	}

	@Override
	public int getItemCount() {
		// Example: a header, 3 playlists and a footer give 5; an empty list with only the header
		// gives 1.
		int count = 0;
		if(hasHeader) 
			count++;
		if(hasFooter) 
			count++;
		if(mPlaylists != null) 
			count += mPlaylists.size();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
	    // The header is checked before the footer. With both flags set and no playlists, position
	    // 0 is the header and position 1 is the footer.
	    if (hasHeader && position == 0) 
	        return TYPE_HEADER;
	    else if (hasFooter && position == getItemCount() - 1)
	    	return TYPE_FOOTER;
	    else
	        return TYPE_ITEM;
	}
	
	public void onClickAddPlaylist(EditText editText, final String playlistTitle) {
		// An empty title does nothing, and a title matching an existing one only shows a toast.
		// Otherwise the input is cleared and the keyboard hidden before the asynchronous create
		// request starts.
		if (!playlistTitle.isEmpty()) {
			if (isAlreadyExisting(playlistTitle)) {
				Toast.makeText(activity, "A Playlist with that name already exists. Please choose another name.", Toast.LENGTH_SHORT).show();
			}
			else {
				editText.setText("");
				editText.clearFocus();
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);

		        InformationPasser.Manager.createPlaylist(playlistTitle, new DataRequestListener<Playlist>() {
					@Override
					public void onDataAvailable(Playlist data) {
						addItem(data);
						Toast.makeText(activity, "Added Playlist " + playlistTitle, Toast.LENGTH_SHORT).show();

				        // After the new playlist is appended, refreshes the pager of the
				        // UserFragment currently in R.id.frgContent and binds its tabs to the
				        // pager again. Each step is skipped when the fragment or the pager member
				        // it needs is absent.
				        Fragment frg = activity.getSupportFragmentManager().findFragmentById(R.id.frgContent);
				        if (frg instanceof UserFragment) {
				        	UserFragment userFragment = (UserFragment)frg;
				        	if (userFragment.mPagerFragment != null && userFragment.mPagerFragment.mPagerAdapter != null) {
				        		userFragment.mPagerFragment.mPagerAdapter.notifyDataSetChanged();
				        		if (userFragment.mPagerFragment.mPager != null && userFragment.mPagerFragment.mTabs != null)
				        			userFragment.mPagerFragment.mTabs.setViewPager(userFragment.mPagerFragment.mPager);
				        	}
				        }
					}
					@Override
					public void onError(HDServerRequestException exception) {
						exception.printStackTrace();
						Crashlytics.logException(exception);
						// On failure nothing is added, and the typed title has already been
						// cleared from the field.
						Toast.makeText(activity, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		// Only item holders carry a bitmap. Releasing it here balances the registerReferenceUse
		// made in bindItem's callback.
		if (holder instanceof ViewHolderItem) {
			ViewHolderItem vh = (ViewHolderItem)holder;
			if (vh != null && vh.bitmap != null) {
				vh.bitmap.removeReferenceUse();
				vh.bitmap = null;
			}
		}
	}

	private boolean isAlreadyExisting(String playlistTitle) {
		boolean existing = false;
		if(mPlaylists != null) {
			for(Playlist p : mPlaylists) {
				// The match is exact and case-sensitive through String.equals; null entries are
				// skipped.
				if(p != null && p.getTitle().equals(playlistTitle)) {
					existing = true;
					break;
				}
			}
		}
		return existing;
	}

    public class ViewHolderHeader extends RecyclerView.ViewHolder {
    	ImageView imgAddPlaylist;
    	EditText edtAddPlaylist;
        public ViewHolderHeader(View view) {
            super(view);
            this.imgAddPlaylist = (ImageView) view.findViewById(R.id.imgAddPlaylist);
            this.edtAddPlaylist = (EditText) view.findViewById(R.id.edtAddPlaylist);
        }
    }
    
    // view holder class for an item, consists of image, title and number of songs
    public class ViewHolderItem extends RecyclerView.ViewHolder {
        TextView txtPlaylistName, txtPlaylistSize;
        ImageView imgPlaylist;
        /**
         * The bitmap this row holds a registered use on, while taskID is the artwork request last
         * started for the row and is 0 before the first bind.
         */
        CacheableBitmap bitmap;
        View view;
        int taskID;
 
        public ViewHolderItem(View view) {
            super(view);
            this.view = view;
            txtPlaylistName = (TextView) view.findViewById(R.id.txtPlaylistName);
            txtPlaylistSize = (TextView) view.findViewById(R.id.txtPlaylistSize);
            imgPlaylist = (ImageView) view.findViewById(R.id.imgPlaylist);
            taskID = 0;
        }
    }
    
    public class ViewHolderFooter extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        public ViewHolderFooter(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progListFooter);
        }
    }

}
