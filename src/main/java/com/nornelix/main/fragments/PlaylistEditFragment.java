/*
 * Shows a playlist's tracks in a drag-and-drop list with an editable title, lets the user pick a
 * header image, and saves or deletes the playlist through the data manager. onAttach runs first
 * and sets mainUIActivity and mDataManager. onCreateView builds the RecyclerView around a
 * drag-wrapped ListAdapterTitleEdit and, while the adapter holds only its header row, requests the
 * tracks and hands them to tracksAvailable, which fills the adapter and fetches the title. The
 * public saveAndReturn sends the title and current track order, then uploads any picked cover,
 * before popping back to the "playlist" back stack entry. onDestroyView releases the drag manager
 * and adapter wrappers and nulls the list and adapter fields.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.HandyUtils;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.adapter.ListAdapterTitleEdit;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.trackmanagement.Playlist;

import java.util.LinkedList;

public class PlaylistEditFragment extends Fragment {
    private static String TAG = PlaylistEditFragment.class.getSimpleName();
    /**
     * Key under which newInstance stores the playlist id and onCreate reads it back.
     */
    private static final String BUNDLE_PLAYLIST_ID = "playlistId";

    /**
     * Request code passed to startActivityForResult by the header click and matched in
     * onActivityResult.
     */
    private static final int SELECT_PICTURE_HEADER = 1;
    private String mPlaylistId;
    private MainUIActivity mainUIActivity;
    private Cache mDataManager;
    /**
     * Loaded playlist, kept on the fragment instance so a recreated view can refill the adapter
     * without a second request.
     */
    private Playlist mTracks;

    private RecyclerView mListView;
    private ListAdapterTitleEdit mAdapter;
    private LinearLayoutManager mLayoutManager;

    private ProgressBar progressBar;
    private EditText edtTitle;

    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    /**
     * The adapter actually set on the RecyclerView: the drag manager's wrapper around mAdapter,
     * which onDestroyView must release with WrapperAdapterUtils.
     */
    private RecyclerView.Adapter mWrappedAdapter;

    /**
     * Puts the id in the arguments bundle, so it survives the system recreating the fragment;
     * onCreate reads it from there.
     */
    public static PlaylistEditFragment newInstance(String playlistId) {
        PlaylistEditFragment dragSortFragment = new PlaylistEditFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_PLAYLIST_ID, playlistId);
        dragSortFragment.setArguments(args);
        return dragSortFragment;
    }

    public PlaylistEditFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through newInstance; with the bare constructor
        // getArguments returns null.
        mPlaylistId = getArguments().getString(BUNDLE_PLAYLIST_ID);
        // onAttach runs before onCreate and sets mDataManager from the activity, so this fallback
        // takes effect only when the host was not a MainUIActivity.
        if (mDataManager == null) {
            mDataManager = InformationPasser.Manager;
        }
    }

    private void updateListInfo() {
        if (mPlaylistId != null && !mPlaylistId.isEmpty()) {
            // Skipped for a null or empty id; Html.fromHtml turns HTML markup and entities in the
            // stored title into displayable text.
            InformationPasser.Manager.requestPlaylistInformation(mPlaylistId, new DataRequestListener<Playlist>() {
                @Override
                public void onDataAvailable(Playlist data) {
                    if (edtTitle != null)
                        edtTitle.setText(Html.fromHtml(data.getTitle()));
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    exception.printStackTrace();

                    Crashlytics.logException(exception);
                }
            });
        }
    }

    /**
     * Runs once mTracks is set: requests the title, loads tracks into the adapter, makes the
     * header open the image picker and hides the progress bar; needs mAdapter and progressBar from
     * onCreateView.
     */
    private void tracksAvailable() {
        updateListInfo();
        mAdapter.addItems(mTracks, mPlaylistId);

        mAdapter.setOnHeaderClickListener(new ListAdapterTitleEdit.OnHeaderClickListener() {
            @Override
            public void onItemClick(View view) {
                final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PICTURE_HEADER);
            }
        });

        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only the header-picture request is handled; any other request code is ignored.
        switch(requestCode) {
            case SELECT_PICTURE_HEADER:
                // A cancelled pick leaves the header unchanged; a picked image is held by the
                // adapter until saveAndReturn uploads it.
                if(resultCode == Activity.RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    Bitmap decodedImage = HandyUtils.decodeImage(selectedImage, getActivity());

                    // mAdapter is null after onDestroyView, so an image returned after the view is
                    // gone is dropped.
                    if (mAdapter != null)
                        mAdapter.setHeaderImage(decodedImage);
                }
                break;
        }
    }

    /**
     * All three checks must pass: a non-empty id, a title field with non-empty text and a live
     * adapter. A title of " " passes, since only the empty string is rejected.
     */
    private boolean validate() {
        boolean valid = true;

        if (mPlaylistId == null || mPlaylistId.isEmpty())
            valid = false;

        if (edtTitle == null || edtTitle.getText() == null || edtTitle.getText().toString().isEmpty())
            valid = false;

        if (mAdapter == null)
            valid = false;

        return valid;
    }

    /**
     * On invalid state it shows an error and pops one back stack entry without saving. Otherwise
     * it shows progress, sends the title and track ids, and only after that succeeds uploads the
     * cover; every finishing path goes through finishProgress.
     */
    public void saveAndReturn(final FragmentManager fragmentManager) {
        if (!validate()) {
            Toast.makeText(mainUIActivity, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
            fragmentManager.popBackStack();
        } else {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            String title = edtTitle.getText().toString();
            // Order of the ids follows the rows as they stand after any drag reordering, so this
            // is what saves the new order.
            LinkedList<String> listIds = mAdapter.getTrackIds();

            InformationPasser.Manager.editPlaylist(mPlaylistId, title, listIds, new DataRequestListener<Void>() {
                @Override
                public void onDataAvailable(Void data) {
                    // If the view was destroyed before the edit succeeded, the cover step, toast
                    // and finishProgress are all skipped.
                    if (mAdapter != null) {
                        Bitmap playlistCover = mAdapter.getPlaylistCover();

                        // A null cover means no image to upload, so the save ends here with the
                        // edit alone.
                        if (playlistCover != null) {
                            InformationPasser.Manager.uploadPlaylistCover(mPlaylistId, playlistCover, new DataRequestListener<Void>() {
                                @Override
                                public void onDataAvailable(Void data) {
                                    Toast.makeText(mainUIActivity, "Changes were saved and image was updated.", Toast.LENGTH_SHORT).show();
                                    finishProgress(fragmentManager);
                                }

                                @Override
                                public void onError(HDServerRequestException exception) {
                                    Crashlytics.logException(exception);
                                    exception.printStackTrace();
                                    Toast.makeText(mainUIActivity, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
                                    // The playlist edit already succeeded at this point; a failed
                                    // upload still closes the screen, with only the image missing.
                                    finishProgress(fragmentManager);
                                }
                            });
                        } else {
                            Toast.makeText(mainUIActivity, "Changes were saved.", Toast.LENGTH_SHORT).show();
                            finishProgress(fragmentManager);
                        }
                    }
                }

                @Override
                public void onError(HDServerRequestException exception) {
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                    Toast.makeText(mainUIActivity, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
                    finishProgress(fragmentManager);
                }
            });
        }
    }

    /**
     * Hides progress and the keyboard, then pops every entry down to and including the most recent
     * back stack entry named "playlist".
     */
    private void finishProgress(FragmentManager fragmentManager) {
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        if (edtTitle != null && mainUIActivity != null) {
            edtTitle.clearFocus();

            // The keyboard is hidden through the title field's window token, so this needs
            // edtTitle to still be attached.
            InputMethodManager imm = (InputMethodManager) mainUIActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtTitle.getWindowToken(), 0);
        }

        fragmentManager.popBackStack("playlist", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        NornelixApp.analyticsLogView("edit playlist", getPlaylistId());
        View result;

        // mainUIActivity is set only when onAttach saw a MainUIActivity; otherwise no view is
        // created and every view field stays null.
        if (mainUIActivity == null) {
            Log.e(TAG, "activity is null");
            result = null;
        } else {
            result = inflater.inflate(R.layout.fragment_playlist_edit, container, false);

            mListView = (RecyclerView) result.findViewById(R.id.listPlaylistEdit);

            progressBar = (ProgressBar) result.findViewById(R.id.progPlaylistEdit);
            edtTitle = (EditText) result.findViewById(R.id.edtTitlePlaylistEdit);

            RelativeLayout lytDeletePlaylist = (RelativeLayout) result.findViewById(R.id.lytDeletePlaylistEdit);
            lytDeletePlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickDeletePlaylist(v);
                }
            });

            mLayoutManager = new LinearLayoutManager(getActivity());

            // drag & drop manager
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

            mAdapter = new ListAdapterTitleEdit(getActivity());
            // The RecyclerView gets the wrapper, not mAdapter, so drag events pass through the
            // drag manager before reaching the adapter.
            mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);

            final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
            mListView.setLayoutManager(mLayoutManager);
            mListView.setAdapter(mWrappedAdapter);
            mListView.setItemAnimator(animator);

            if (supportsViewElevation()) {
                // Lollipop or later has native drop shadow feature.
            }

            // Attaching after the layout manager, adapter and animator are set lets the manager
            // work with the configured list.
            mRecyclerViewDragDropManager.attachRecyclerView(mListView);

            // A count of 1 is taken as the header-only state, meaning no tracks are in this newly
            // created adapter yet.
            if (mAdapter.getItemCount() == 1) {
                progressBar.setVisibility(View.VISIBLE);

                // mTracks is already set when the view is recreated, for example on returning from
                // the back stack, so the tracks are reused without a request.
                if (mTracks == null)
                    mDataManager.requestPlaylist(mPlaylistId, 1, null,
                    new DataRequestListener<Playlist>() {
                        @Override
                        public void onDataAvailable(Playlist tracks) {
                            mTracks = tracks;
                            // A response arriving after onDestroyView finds mAdapter null and only
                            // stores the tracks for the next view.
                            if (mAdapter != null) tracksAvailable();
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            // On failure the progress bar stays visible and the list keeps only
                            // its header.
                            exception.printStackTrace();
                            Crashlytics.logException(exception);
                        }
                    });
                else
                    tracksAvailable();
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress so it does not continue while the fragment is paused.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    /**
     * Deletes with the manager's API key; success pops back past the "playlist" entry like
     * finishProgress, failure keeps this screen open.
     */
    private void onClickDeletePlaylist(View v) {
        mDataManager.deletePlaylist(mPlaylistId, mDataManager.getAPIKey(), new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                if (mainUIActivity != null)
                    Toast.makeText(mainUIActivity, "Deleted playlist.", Toast.LENGTH_SHORT).show();

                getFragmentManager().popBackStack("playlist", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            @Override
            public void onError(HDServerRequestException exception) {
                exception.printStackTrace();
                Crashlytics.logException(exception);

                if (mainUIActivity != null)
                    Toast.makeText(mainUIActivity, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Releases the drag manager first, then detaches animator and adapter from the list, then
     * releases the wrapper chain; nulling mAdapter makes later callbacks skip their adapter work.
     */
    @Override
    public void onDestroyView() {
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mListView != null) {
            mListView.setItemAnimator(null);
            mListView.setAdapter(null);
            mListView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }


    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Runs before onCreate; only a MainUIActivity host provides the data manager and the activity
     * used for toasts and view creation.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MainUIActivity) {
            mDataManager = ((MainUIActivity) activity).Manager;
            mainUIActivity = (MainUIActivity) activity;
        } else {
            Log.e(TAG, "attached to wrong activity");
        }
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }
}
