/*
 * Lets the logged-in user change their profile and avatar. onCreateView inflates the form and
 * requests the current user, then fills name, location and description from it. Only after the
 * user has arrived does it request the avatar and show it with a fade. Saving compares each field
 * with the loaded user and sends only changed or non-empty values; after the profile edit
 * succeeds, a newly picked image is uploaded, and then the fragment pops itself off the back
 * stack. The avatar is a reference-counted cache entry: the fragment registers one use when it
 * keeps a bitmap and removes that use when the bitmap is replaced or the view is destroyed.
 */
package com.nornelix.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.activities.HandyUtils;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.listobjects.ImageReplacer;

public class UserEditFragment extends Fragment {

	private static final String TAG = UserEditFragment.class.getSimpleName();

	/**
	 * The user as loaded from the server. onClickSave compares the form against it and takes the
	 * slug, social links and id from it, so saving does nothing until the request has answered.
	 */
	private User mUser;
	/**
	 * Set only in onAttach when the host is a MainUIActivity; otherwise it stays null, and the
	 * toasts and back-stack pop that depend on it are skipped.
	 */
	private MainUIActivity mainUIActivity;
	private EditText edtUserName, edtUserDescription, edtUserLocation, edtUserEmail, edtUserPassword;
	private ImageView imgUserImage;
	/**
	 * The cached avatar on which this fragment currently holds one registered use, or null when it
	 * holds none.
	 */
	private CacheableBitmap mBitmap = null;
	/**
	 * Set when the picker returns an image; tells the save flow to upload the shown drawable after
	 * the profile edit succeeds.
	 */
	private boolean mImageChanged = false;
	/**
	 * Read when the user arrives and passed to editUser on save.
	 */
	private String apiKey;
	
	public static UserEditFragment newInstance() {
		return new UserEditFragment();
	}

	public UserEditFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		NornelixApp.analyticsLogView("edit user", getUserId());

		View view = inflater.inflate(R.layout.fragment_user_edit, container, false);

		edtUserName = (EditText) view.findViewById(R.id.edtUserName);
		edtUserPassword = (EditText) view.findViewById(R.id.edtUserPassword);
		edtUserEmail = (EditText) view.findViewById(R.id.edtUserEmail);
		edtUserLocation = (EditText) view.findViewById(R.id.edtUserLocation);
		edtUserDescription = (EditText) view.findViewById(R.id.edtUserDescription);
		imgUserImage = (ImageView) view.findViewById(R.id.imgUserProfile);

		view.findViewById(R.id.btnUserSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});
		view.findViewById(R.id.btnUserDiscard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDiscard();
			}
		});
		
		// The request answers asynchronously, so the fields stay empty until it returns; the
		// avatar request is nested inside it so that it starts only after a user was received.
		InformationPasser.Manager.requestCurrentUser(new DataRequestListener<User>() {
			
			@Override
			public void onDataAvailable(User data) {
				if(data == null) {
					Log.e(TAG, "User is null");
				} else {
					mUser = data;
					apiKey = InformationPasser.Manager.getAPIKey();
					
					// A field is left blank when its value is null, empty or the literal text
					// "null".
					if(data.getNiceName() != null && !data.getNiceName().isEmpty() && !data.getNiceName().equals("null")) {
						edtUserName.setText(data.getNiceName());
					}
					if(data.getLocation() != null && !data.getLocation().isEmpty() && !data.getLocation().equals("null")) {
						edtUserLocation.setText(data.getLocation());
					}
					if(data.getInformation() != null && !data.getInformation().isEmpty() && !data.getInformation().equals("null")) {
						edtUserDescription.setText(data.getInformation());
					}
					
					InformationPasser.Manager.requestCurrentUserAvatar(500, new DataRequestListener<CacheableBitmap>() {
						
						@Override
						public void onDataAvailable(CacheableBitmap data) {
							if (data != null) {
								// The previous bitmap's use is released before the new one is
								// taken, so each kept bitmap carries exactly one use from this
								// fragment.
								if(mBitmap != null) {
									mBitmap.removeReferenceUse();
								}
								mBitmap = data;
								mBitmap.registerReferenceUse();
								ImageReplacer.setImageBitmapWithFade(imgUserImage, data.getData());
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
			public void onError(HDServerRequestException exception) {
				Crashlytics.logException(exception);
				exception.printStackTrace();
				// The fragment may have been detached by the time the error arrives, in which case
				// there is no context for a toast.
				if(getActivity() != null)
					Toast.makeText(getActivity().getApplicationContext(), "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
			}
		});
		
		imgUserImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickImage();
			}
		});


		return view;
	}

	/**
	 * Builds the edit arguments, where null means "not changed". For example, if the name field
	 * reads "Ann" and the loaded nice name is "Ann", niceName stays null; if it reads "Anna",
	 * "Anna" is sent.
	 */
	private void onClickSave() {
		String niceName = null, information = null, location = null, email = null, password = null;
		// Nothing is sent without a loaded user that has an id.
		if(mUser == null || mUser.getUserID() == null || mUser.getUserID().equals("")) {
			Log.e(TAG, "User Id empty");
			return;
		}

		if(!edtUserName.getText().toString().equals(mUser.getNiceName())) {
			niceName = edtUserName.getText().toString();
		}
		if(!edtUserDescription.getText().toString().equals(mUser.getInformation())) {
			information = edtUserDescription.getText().toString();
		}
		if(!edtUserLocation.getText().toString().equals(mUser.getLocation())) {
			location = edtUserLocation.getText().toString();
		}
		// Email and password have no loaded value to compare against, so they are sent only when
		// non-empty.
		if(!edtUserEmail.getText().toString().equals("")) {
			email = edtUserEmail.getText().toString();
		}
		if(!edtUserPassword.getText().toString().equals("")) {
			password = edtUserPassword.getText().toString();
			// A password that fails validation stops the whole save, so none of the other changes
			// are sent either.
			if(!validate(password)) {
				Toast.makeText(mainUIActivity, "Please enter a password containing between 6 and 100 characters.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// The current slug identifies the user. The name text goes in the nicename argument, and the
		// social links are passed back unchanged.
		InformationPasser.Manager.editUser(mUser.getUserSlug(), niceName, information, location, email, password, mUser.getFacebook(), mUser.getTwitter(), mUser.getSoundCloud(), mUser.getWebsite(), mUser.getUserID(), apiKey, new DataRequestListener<Void>() {
			
			@Override
			public void onDataAvailable(Void data) {
				// The image is uploaded only after the profile edit succeeded, and the fragment
				// exits only once the upload also succeeds; on failure the user stays on the form.
				if(mImageChanged) {
					InformationPasser.Manager.uploadUserAvatar(((BitmapDrawable)imgUserImage.getDrawable()).getBitmap(), new DataRequestListener<Void>() {
						
						@Override
						public void onDataAvailable(Void data) {
							exitFragment();
						}
						
						@Override
						public void onError(HDServerRequestException exception) {
							exception.printStackTrace();
							Crashlytics.logException(exception);
							if(mainUIActivity != null)
								Toast.makeText(mainUIActivity, "Image upload failed. Please try again later.", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					exitFragment();
				}
			}
			
			@Override
			public void onError(HDServerRequestException exception) {
				Crashlytics.logException(exception);
				exception.printStackTrace();
				if(mainUIActivity != null)
					Toast.makeText(mainUIActivity, "Updating user information failed. Please try again later.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Gives back this fragment's use of the avatar; clearing the field afterwards keeps the
		// same use from being removed twice.
		if (mBitmap != null) {
			mBitmap.removeReferenceUse();
		}
		mBitmap = null;
	}

	/**
	 * Accepts only lengths from 6 to 100 inclusive, and also rejects null and empty input. For
	 * example, a 5-character password is rejected, a 6-character one is accepted, and a
	 * 101-character one is rejected.
	 */
	private boolean validate(String password) {
		boolean valid = true;

		if (password == null) {
			valid = false;
		} else if (password.isEmpty()) {
			valid = false;
		} else if (password.length() < 6) {
			valid = false;
		} else if (password.length() > 100) {
			valid = false;
		}

		return valid;
	}
	
	/**
	 * Returns to the previous screen by popping the host's back stack; does nothing when the
	 * fragment is not attached to a MainUIActivity.
	 */
	private void exitFragment() {
		if(mainUIActivity != null && mainUIActivity.getSupportFragmentManager() != null)
			mainUIActivity.getSupportFragmentManager().popBackStack();
	}

	/**
	 * Clears the form and the shown image, then leaves without sending anything to the server.
	 */
	private void onClickDiscard() {
		edtUserName.setText("");
		edtUserDescription.setText("");
		edtUserLocation.setText("");
		edtUserEmail.setText("");
		edtUserPassword.setText("");
		imgUserImage.setImageBitmap(null);

		exitFragment();
	}
	
	private void onClickImage() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		// Request code 1 is the case matched in onActivityResult.
		startActivityForResult(photoPickerIntent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch(requestCode) {
		case 1:
			// A cancelled pick leaves both the image and mImageChanged untouched; an accepted one
			// is decoded, shown directly, and flagged so that save uploads it.
			if(resultCode == Activity.RESULT_OK){
				Uri selectedImage = imageReturnedIntent.getData();
				Bitmap decodedImage = HandyUtils.decodeImage(selectedImage, getActivity());
				imgUserImage.setImageBitmap(decodedImage);
				mImageChanged = true;
			}
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MainUIActivity) {
			mainUIActivity = (MainUIActivity) activity;
		}
	}
	
	public String getUserId() {
		// The logged-in user's id; onCreateView uses it when logging the view.
		return InformationPasser.Manager.getCurrentUserID();
	}
}
