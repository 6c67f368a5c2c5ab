/*
 * Lists playlists for selection, always preceded by a header row at adapter position 0 whose
 * button creates a new playlist from the typed title. Each playlist row sits at its index in
 * mPlaylists plus one, so binding subtracts one and the insert notifications add one. Rows first
 * show a placeholder, decoded once and shared by all rows, then replace it with artwork fetched
 * through InformationPasser.Manager. A reference use on the CacheableBitmap is held until the row
 * is recycled or rebound. A click on a row passes the bound Playlist to the registered
 * OnItemClickListener.
 */
package com.nornelix.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.listobjects.ImageReplacer;
import com.nornelix.main.trackmanagement.Playlist;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterPlaylistSelection extends RecyclerView.Adapter<ListAdapterPlaylistSelection.ViewHolder>{
	public final String TAG = ListAdapterPlaylistSelection.class.getSimpleName();
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

	private ArrayList<Playlist> mPlaylists;
	private Context context;
	private OnItemClickListener mItemClickListener;
	/**
	 * Decoded lazily on the first item bind and reused for every later row.
	 */
	private Bitmap placeholder;
	
	public interface OnItemClickListener {
        public void onItemClick(View view, Playlist clickedItem);
    }
	
	public ListAdapterPlaylistSelection (Context ctx) {
		context = ctx;
		mPlaylists = new ArrayList<Playlist>();
	}
	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
    	mItemClickListener = itemClickListener;
    }
    public void addItems(List<Playlist> playlists) {
    	// Null entries are skipped and not counted, and the start is shifted by one for the
    	// header. Example: with 2 playlists, adding [A, null] notifies 1 item at position 3.
    	// playlists must not be null.
    	int beginInsert = mPlaylists.size();
    	for (int i = 0; i < playlists.size(); i++) {
    		if(playlists.get(i) != null)
    			mPlaylists.add(playlists.get(i));
    	}
    	notifyItemRangeInserted(beginInsert + 1, mPlaylists.size() - beginInsert);
    }
    /**
     * Adds a single item to the list and notifies. Notification used at creation of new playlist.
     * @param p
     */
    public void addItem(Playlist p) {
    	if (p != null) {
    		mPlaylists.add(p);
    		// After the append, the list size equals the new row's adapter position because the
    		// header holds position 0.
    		notifyItemInserted(mPlaylists.size());
    	}
    }
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = null;
	    boolean isHeader = false;
		
	    // viewType selects both the layout and which child views the shared ViewHolder looks up.
	    if(viewType == TYPE_HEADER) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_playlists_header, parent, false);
			isHeader = true;
		}
		else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_playlist_selection, parent, false);
		}
		
		return new ViewHolder(v, isHeader);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder,final int adapterPosition) {
		if (getItemViewType(adapterPosition) == TYPE_HEADER) {
			holder.imgAddPlaylist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickAddPlaylist(holder.edtAddPlaylist, holder.edtAddPlaylist.getText().toString());
				}
			});		
		}
		else {
			// Converts the adapter position to a list index by removing the header offset.
			final int position = adapterPosition - 1;
			final Playlist currentPlaylist = mPlaylists.get(position);
			if (placeholder == null){
				placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.track_placeholder);
			}
			// The placeholder is set on every bind so a reused row does not keep stale artwork
			// while a request runs.
			ImageReplacer.setRoundedImageBitmapWithFade(holder.imgPlaylistSelection, placeholder);
			// A playlist without an ID gets no artwork request and keeps the placeholder.
			if (currentPlaylist.getPlaylistID() != null) {
				InformationPasser.Manager.cancelTask(holder.taskID, true);
				holder.taskID = InformationPasser.Manager.requestPlaylistArtwork(currentPlaylist.getPlaylistID(), 120, 120, new DataRequestListener<CacheableBitmap>() {
					@Override
					public void onDataAvailable(CacheableBitmap data) {
						// Moves the holder's reference use from the old bitmap to the new one; a
						// null result leaves the placeholder shown.
						if (holder.bitmap != null)
							holder.bitmap.removeReferenceUse();
						holder.bitmap = data;
						if(data != null) {
							holder.imgPlaylistSelection.setImageBitmap(data.getData());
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
			holder.txtPlaylistSelectionTitle.setText(mPlaylists.get(position).getTitle());	
			holder.playlist = currentPlaylist;
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null)
						mItemClickListener.onItemClick(holder.view, currentPlaylist);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// Counts a static header that is always displayed at position 0.
		return mPlaylists == null ? 1 : mPlaylists.size()+1;
	}
	@Override
	public int getItemViewType(int position) {
	    if (position == 0) 
	        return TYPE_HEADER;
	    else
	        return TYPE_ITEM;
	}
	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);
		// Balances the registerReferenceUse made in the artwork callback. Header holders never get
		// a bitmap, so nothing happens for them.
		if (holder != null && holder.bitmap != null) {
			holder.bitmap.removeReferenceUse();
			holder.bitmap = null;
		}
	}
	public void onClickAddPlaylist(EditText editText, final String playlistTitle) {
		// Empty titles are ignored, and duplicates only raise a toast. Otherwise the field is
		// cleared and the keyboard hidden before the asynchronous create request, whose result is
		// appended through addItem.
		if (!playlistTitle.isEmpty()) {
			if (isAlreadyExisting(playlistTitle)) {
				Toast.makeText(context, "A Playlist with that name already exists. Please choose another name.", Toast.LENGTH_SHORT).show();
			}
			else {
				editText.setText("");
				editText.clearFocus();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);

		        InformationPasser.Manager.createPlaylist(playlistTitle, new DataRequestListener<Playlist>() {
					@Override
					public void onDataAvailable(Playlist data) {
						addItem(data);
						Toast.makeText(context, "Added Playlist " + playlistTitle, Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onError(HDServerRequestException exception) {
						exception.printStackTrace();
						Crashlytics.logException(exception);
						Toast.makeText(context, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	private boolean isAlreadyExisting(String playlistTitle) {
		boolean existing = false;
		if(mPlaylists != null) {
			for(Playlist p : mPlaylists) {
				// The match is exact and case-sensitive; null entries are skipped.
				if(p != null && p.getTitle().equals(playlistTitle)) {
					existing = true;
					break;
				}
			}
		}
		return existing;
	}
	/**
	 * One holder type serves both rows. Header holders fill only imgAddPlaylist and
	 * edtAddPlaylist, and item holders only the title and image views, so the other fields stay
	 * null.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		RoundedImageView imgPlaylistSelection;
		CacheableBitmap bitmap;
		TextView txtPlaylistSelectionTitle;
		EditText edtAddPlaylist;
	    ImageView imgAddPlaylist;
	    Playlist playlist;
	    View view;
	    int taskID;
		public ViewHolder(View v, boolean isHeader) {
			super(v);
			view = v;
			if (isHeader) {
				imgAddPlaylist = (ImageView) v.findViewById(R.id.imgAddPlaylist);
		        edtAddPlaylist = (EditText) v.findViewById(R.id.edtAddPlaylist);
			}
			else {
				txtPlaylistSelectionTitle = (TextView)v.findViewById(R.id.txtPlaylistSelectionTitle);
				imgPlaylistSelection = (RoundedImageView)v.findViewById(R.id.imgPlaylistSelection);
				taskID = 0;
			}
		}
	}
}
