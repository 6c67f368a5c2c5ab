package com.nornelix.main.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/**
 * List of users, each row showing an avatar and a name. There is no header, so adapter positions
 * equal mUsers indices.
 */
public class ListAdapterUser extends RecyclerView.Adapter<ListAdapterUser.ViewHolder> {
    private static String TAG = ListAdapterUser.class.getSimpleName();
    private ArrayList<ReducedUser> mUsers = new ArrayList<ReducedUser>();
    private static final int TYPE_ITEM = 1;

    public void addItems(List<ReducedUser> users){
        if (users != null) {
            // New rows start after the existing ones: with 10 users loaded, insertion begins at
            // position 10.
            int currentPosition = mUsers.size();
            for (int i = 0; i < users.size(); i++){
                // Null entries are not added.
                if (users.get(i) != null){
                    mUsers.add(users.get(i));
                }
            }
            //Notify that some items have been inserted.
            notifyItemRangeInserted(currentPosition, mUsers.size() - currentPosition);
        }
    }
    
    public interface OnItemClickListener {
        void onItemClick(View view, ReducedUser user);
    }

    private OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mItemClickListener){
        this.mItemClickListener = mItemClickListener;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Id of the pending avatar request, cancelled on the next bind; 0 before the first
         * request.
         */
        int taskId = 0;
        TextView txtUserName;
        RoundedImageView imgUserImage;
        /**
         * The user bound to this row, passed to the click listener. Set in onBindViewHolder.
         */
        ReducedUser user;
        CacheableBitmap bitmap;

        public ViewHolder(View view) {
            super(view);
            txtUserName = (TextView)view.findViewById(R.id.txtUserName);
            imgUserImage = (RoundedImageView)view.findViewById(R.id.imgUserImageList);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when no listener is set.
            if(mItemClickListener != null) mItemClickListener.onItemClick(v, user);
        }
    }

    /**
     * This method creates new ViewHolders. Note that it is responsible for this honor, no matter if the view is
     * recycled at any time when scrolling to a new item position.
     * @param parent A {@code ViewGroup}.
     * @param viewType The view type of the new {@code View}.
     * @return Returns a new {@code RecyclerView.ViewHolder}.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_user, parent, false);
        return new ViewHolder(v);
    }

    /**
     * This method is called if a ViewHolder has to be populated with content (after its creation, or during a
     * recycle event).
     * @param holder The target {@code ViewHolder} that has to be filled with the proper content.
     * @param position The position (in mUsers-List) that has to be rendered.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ReducedUser currentUser = mUsers.get(position);
        // A null entry is logged and the row is not rebound, so it keeps its previous name, avatar
        // and user.
        if (currentUser == null){
            Log.e(TAG, "User at position " + position + " is null.");
        }
        else {
            /*--- User name ---*/
            holder.txtUserName.setText(currentUser.getNiceName());

            holder.user = currentUser;

            //Cancel any previous image-request, then load the user image
            InformationPasser.Manager.cancelTask(holder.taskId, true);
            // The cancel before this stops a request made for an earlier user of this recycled
            // holder from setting its avatar here.
            holder.taskId = InformationPasser.Manager.requestUserAvatar(mUsers.get(position).getUserID(), 150,
                    new DataRequestListener<CacheableBitmap>() {
                @Override
                public void onDataAvailable(CacheableBitmap data) {
                    if (data != null) {
                        // Release the old avatar before keeping the new one, so the holder keeps
                        // at most one reference.
                        if (holder.bitmap != null) {
                            holder.bitmap.removeReferenceUse();
                        }
                        holder.imgUserImage.setImageBitmap(data.getData());
                        holder.bitmap = data;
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
    }


    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Balances the registerReferenceUse done when the avatar arrived.
        if (holder != null && holder.bitmap != null) holder.bitmap.removeReferenceUse();
        holder.bitmap = null;
    }

    @Override
    public int getItemCount() {
        return (mUsers==null ? 0 : mUsers.size());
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
        // Every row uses the same layout, so there is one view type.
        return TYPE_ITEM;
    }
}
