/*
 * Shows a list of users with no header, each row holding only an avatar fetched asynchronously
 * through InformationPasser.Manager. Adapter positions equal indexes in mUsers, so addItems
 * notifies starting from the old size. Each holder records the position it was last bound to. When
 * a row is clicked, its holder looks up that user's ID in mUsers and passes it to the registered
 * OnItemClickListener. Each row keeps a registered use on its loaded CacheableBitmap and releases
 * it when recycled.
 */
package com.nornelix.main.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.exception.HDServerRequestException;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterPlaylistUser extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	public final String TAG = ListAdapterPlaylistUser.class.getSimpleName();
	private ArrayList<ReducedUser> mUsers = new ArrayList<ReducedUser>();
	private OnItemClickListener mItemClickListener;
	
    private static final int TYPE_ITEM = 1;
    
    public interface OnItemClickListener {
        public void onItemClick(View view, String id);
    }
    
	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
    	mItemClickListener = itemClickListener;
    }
	
	public void addItems(List<ReducedUser> userList) {
		// Null entries are skipped, and the notified count is the number actually added. Example:
		// appending [A, null, B] to 4 users notifies 2 items starting at 4. userList must not be
		// null.
		int beginInsert = mUsers.size();
		for (int i = 0; i < userList.size(); i++) {
			if(userList.get(i) != null)
				mUsers.add(userList.get(i));
		}
		notifyItemRangeInserted(beginInsert, mUsers.size() - beginInsert);
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    // Only one row type exists, so viewType is not consulted.
	    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_playlist_user, parent, false);
	    return new ViewHolderItem(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ViewHolderItem) {
			bindItem((ViewHolderItem) holder, position);
		}
	}
	private void bindItem(final ViewHolderItem holder, int position) {
		final ReducedUser currentUser = mUsers.get(position);
		if (currentUser != null) {
			// Shows the placeholder first so a reused row does not keep the earlier user's avatar
			// while the new request is pending.
			holder.imgUser.setImageResource(R.drawable.user_placeholder);
			InformationPasser.Manager.cancelTask(holder.taskID, true); //clears possibly unfinished Task in holder assoziated with this image
			holder.taskID = InformationPasser.Manager.requestUserAvatar(currentUser.getUserID(), 75, new DataRequestListener<CacheableBitmap>() {
				@Override
				public void onDataAvailable(CacheableBitmap data) {
					// Moves the holder's reference use from the previous bitmap to the new one; a
					// null result keeps the placeholder shown.
					if (holder.bitmap != null)
						holder.bitmap.removeReferenceUse();
					holder.bitmap = data;
					if (data != null) {
						holder.imgUser.setImageBitmap(data.getData());
						holder.bitmap.registerReferenceUse();
					}
				}
				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();				
				}	
			});
			// Stored for onClick, which looks up the user in mUsers when the row is tapped.
			holder.position = position;
		}
	}
	@Override
	public int getItemCount() {
		return mUsers == null ? 0 : mUsers.size();
	}
	@Override
	public int getItemViewType(int position) {
        return TYPE_ITEM;
	}
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		if (holder instanceof ViewHolderItem) {
			ViewHolderItem vh = (ViewHolderItem)holder;
			if (vh.bitmap != null) {
				vh.bitmap.removeReferenceUse();
				vh.bitmap = null;
			}
		}
	}

	
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
    	RoundedImageView imgUser;
    	int position;
    	CacheableBitmap bitmap;
    	int taskID;
 
        public ViewHolderItem(View view) {
            super(view);
            taskID = 0;
            imgUser = (RoundedImageView) view.findViewById(R.id.imgPlaylistUser);
            // Registered once when the holder is created, so rebinding never replaces the
            // listener.
            view.setOnClickListener(this);
        }

		@Override
		public void onClick(View v) {
			// The user ID is read at click time, using the position recorded by bindItem.
			if(mItemClickListener != null)
				mItemClickListener.onItemClick(v, mUsers.get(position).getUserID());
		}
    }
}
