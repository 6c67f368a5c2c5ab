package com.nornelix.main.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Drawer adapter: a user header at position 0, followed by one row per title. Titles and icons are
 * paired by index, so the icons array must have at least as many entries as titles.
 */
public class ListAdapterNavigationDrawer extends RecyclerView.Adapter<ListAdapterNavigationDrawer.ViewHolder> {

    private String[] mNavTitles; //String Array to store the passed titles
    private int[] mIcons;       //Int Array to store the passed icons resource values

    /**
     * Shown in the header. A new value appears only on the header's next bind.
     */
    private String mName = "";        //String Resource for Header

    //Will handle the login part
    private Activity mActivity;

    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        //All Text Views
        TextView txtDrawerItem;
        TextView txtUserName;

        //All ImageViews
        ImageView imgDrawerItem;
        RoundedImageView imgUserImage;

        Button btnLogin;

        CacheableBitmap bitmap;

        /**
         * onBindViewHolder branches on this value rather than on the view type.
         */
        int mHolderId;//0 or 1 according to TypeHeader/TypeItem

        /**
         * Only the views of the given type are looked up. The fields of the other type stay null.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            //i.e onCreateViewHolder has passed the itemView that was inflated

            // If the View is a list item
            if (viewType == TYPE_ITEM) {
                txtDrawerItem = (TextView) itemView.findViewById(R.id.txtDrawerItem);
                imgDrawerItem = (ImageView) itemView.findViewById(R.id.imgDrawerItem);
                mHolderId = TYPE_ITEM;
            } else {
                //Header Holder Initialization
                txtUserName = (TextView) itemView.findViewById(R.id.txtUserName);
                imgUserImage = (RoundedImageView) itemView.findViewById(R.id.imgDrawerUserImage);
                mHolderId = TYPE_HEADER;

                btnLogin = (Button)itemView.findViewById(R.id.btnDrawerLogin);
            }
        }

        @Override
        public void onClick(View v) {
        }
    }

    public ListAdapterNavigationDrawer(String[] titles, int[] icons, Activity activity) {
        //Used to initialize our variables (nav titles and icons arrays)
        mNavTitles = titles;
        mIcons = icons;
        mActivity = activity;
    }

    public void setName(String name)
    {
        mName = name;
    }

    // This code will make a new Views which will set when adapter used to populate the Views
    @Override
    public ListAdapterNavigationDrawer.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    //    viewType is view of Header or Item
        // parent is the host ViewGroup i.e List
        if (viewType == TYPE_ITEM) {
            //Inflate Item
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drawer_standard, parent, false);

            return new ViewHolder(view, viewType);
        }  else if (viewType == TYPE_HEADER) {
            //Inflate Header
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drawer_header, parent, false);

            return new ViewHolder(v, viewType);
        }
        // getItemViewType only yields TYPE_HEADER or TYPE_ITEM, so this line is not reached.
        return null;
    }

    // This code will bind each View to its data at the given position
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (holder.mHolderId == TYPE_ITEM) {

            // Position 0 is the header, so position 1 maps to title and icon index 0.
            holder.txtDrawerItem.setText(mNavTitles[position - 1]); //Setting the Text with the array of our Titles
            holder.imgDrawerItem.setImageResource(mIcons[position - 1]);// Settings the image with array of our icons

        } else {

            // Logged in: the login button is hidden and the name is shown. The avatar is loaded in
            // two asynchronous steps, first the current user, then the avatar at 150.
            if (InformationPasser.Manager.isLoggedIn())
            {
                holder.btnLogin.setVisibility(View.INVISIBLE);
                holder.txtUserName.setVisibility(View.VISIBLE);

                InformationPasser.Manager.requestCurrentUser(new DataRequestListener<User>()
                {
                    @Override
                    public void onDataAvailable(final User data)
                    {

                        InformationPasser.Manager.requestUserAvatar(data.getUserID(), 150,
                                new DataRequestListener<CacheableBitmap>()
                                {
                                    @Override
                                    public void onDataAvailable(CacheableBitmap bitmap)
                                    {
                                        // A null bitmap leaves the previous image in place.
                                        if(bitmap != null)
                                        {
                                            holder.imgUserImage.setImageBitmap(bitmap.getData());

                                            // save the reference and increase its reference use
                                            holder.bitmap = bitmap;
                                            // Released in onViewRecycled, but only for header
                                            // holders.
                                            holder.bitmap.registerReferenceUse();
                                        }

                                    }

                                    @Override
                                    public void onError(HDServerRequestException exception)
                                    {
                                        Crashlytics.logException(exception);
                                        exception.printStackTrace();
                                    }
                                }
                        );

                    }

                    @Override
                    public void onError(HDServerRequestException exception)
                    {
                        Crashlytics.logException(exception);
                        exception.printStackTrace();
                    }
                });

                // The name comes from mName, not from the fetched user, and is set before either
                // request returns.
                holder.txtUserName.setText(mName);

            } else
            {

                holder.btnLogin.setVisibility(View.VISIBLE);
                holder.txtUserName.setVisibility(View.INVISIBLE);

                holder.btnLogin.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Only a MainUIActivity reacts to the button. Any other activity does
                        // nothing.
                        if(mActivity instanceof MainUIActivity)
                            ((MainUIActivity)mActivity).logout();
                    }
                });
            }

       }
    }

    @Override
    public void onViewRecycled(final ViewHolder holder)
    {
        super.onViewRecycled(holder);

        if (holder == null)
            return;

        // Only header holders ever hold a bitmap.
        if (holder.getItemViewType() == TYPE_HEADER)
        {
            /* dereference and delete refence to Bitmap */
            if (holder.bitmap != null)
            {
                holder.bitmap.removeReferenceUse();
                holder.bitmap = null;
            }
        }
    }

    // This gets invoked when adapter asks how may items are present in list
    @Override
    public int getItemCount() {
        // One row per title plus the header. mNavTitles must not be null.
        return mNavTitles.length+1; // the number of items in the list will be +1 the titles including the header view.
    }

    // Returns the view type of the row/item, later used while binding
    @Override
    public int getItemViewType(int position) {
//        if the position has a header, otherwise inflate the list item view.
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

//    Check if the position passed is at 0, i.e header view
    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
