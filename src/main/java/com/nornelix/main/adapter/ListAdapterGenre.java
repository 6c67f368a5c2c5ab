/*
 * Shows a list of genres as rows whose names are rendered from HTML, and reports clicks with the
 * whole genre list and the clicked position. The list passed to the constructor is used and
 * extended in place. With the no-argument constructor the list is null, and getItemCount reports
 * 0.
 */
package com.nornelix.main.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornelix.main.R;
import com.nornelix.main.dataobjects.Genre;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterGenre extends RecyclerView.Adapter<ListAdapterGenre.ViewHolder>
{

	public final String TAG = ListAdapterGenre.class.getSimpleName();
	private List<Genre> mGenres;

	private static final int TYPE_ITEM = 1;

	private OnItemClickListener mItemClickListener;

	public ListAdapterGenre() { }

	public ListAdapterGenre(List<Genre> myDataset) { mGenres = myDataset; }

	public static interface OnItemClickListener
	{
        public void onItemClick(View view, List<Genre> genres, int pos);
	}
	public void setOnItemClickListener(final OnItemClickListener mItemClickListener)
	{
		this.mItemClickListener = mItemClickListener;
	}

    /**
     * Setter for adding on more items
     * @param genresToAdd List of genres
     */
	public void addItems(ArrayList<Genre> genresToAdd)
	{

        // Requires a non-null list. Only non-null genres are appended, and exactly the added range
        // is notified: 5 existing genres plus 3 given, one of them null, inserts at 5 with a count
        // of 2.
        int beginInsert = mGenres.size();

		for(int i = 0; i < genresToAdd.size(); i++) {
			if (genresToAdd.get(i) != null) {
				mGenres.add(genresToAdd.get(i));
			}
		}
		notifyItemRangeInserted(beginInsert,mGenres.size() - beginInsert);

	}

    // Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_genre, parent, false);
		return new ViewHolder(v);
	}

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        //Apply strings
        holder.txtGenre.setText(Html.fromHtml(mGenres.get(position).getName()));

       	// Stored so onClick can report the bound position.
       	holder.position = position;
    }


	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return (mGenres == null) ? 0 : mGenres.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Single view type, so onCreateViewHolder ignores its viewType argument.
		return TYPE_ITEM;
	}
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView txtGenre;
        int position;
        int taskID;

        public ViewHolder(View view)
        {
            super(view);

            taskID = 0;

            txtGenre = (TextView)view.findViewById(R.id.txtGenre);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v)
        {
            if (mItemClickListener != null)
            {
                mItemClickListener.onItemClick(v, mGenres, position);
            }
        }
    }




}
