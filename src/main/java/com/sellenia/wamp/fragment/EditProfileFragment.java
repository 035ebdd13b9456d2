/*
 * Shows and edits the signed-in user's profile. The user comes from the saved-state bundle or,
 * failing that, from UserModule, and onResume copies it into the form fields. Save validates the
 * email and sends the edited fields through UserModule. Any picture staged as "profile.jpg" is
 * uploaded at the same time. A picture comes from a camera/gallery chooser: onActivityResult has
 * Picasso decode it into profileImageTarget, which shows it and writes it back to "profile.jpg",
 * and onDestroy deletes that file. Facebook linking runs through statusCallback, registered only
 * between onStart and onStop, and mFacebookConnectClicked gates it.
 */
package com.sellenia.wamp.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.SpinnerHintArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.facebook.FacebookLogoutListener;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.interfaces.FacebookUidRetrievedListener;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.module.UserModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.widgets.CircleImageView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import retrofit.client.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditProfileFragment extends BaseFragment {
    public static final String TAG = EditProfileFragment.class.getSimpleName();
    /**
     * Request code for the picture chooser, matched in onActivityResult so other results are
     * ignored.
     */
    private static final int SELECT_CAMERA_GALLERY = 1;

    private CircleImageView mProfileImage;
    private Button mFacebookConnect;
    private EditText mUserName;
    private EditText mFirstName;
    private EditText mLastName;
    private Spinner mGender;
    private TextView mDateOfBirth;
    private EditText mEmail;
    private SwitchCompat mNewsletterSwitch;

    /**
     * The spinner is initially set to position getCount(), and both saveButtonClicked and
     * storeUserInput treat that position as "no gender chosen".
     */
    private SpinnerHintArrayAdapter mGenderAdapter;

    /**
     * Holds only the initial user load so onDestroy can cancel it; save and Facebook subscriptions
     * are not kept.
     */
    private Subscription mSubscription;

    /**
     * Source for the form; null until restored from the bundle or loaded, and a restored value
     * carries the user's unsaved edits.
     */
    private User mUser;

    /**
     * Nothing in this class clears it, so after the first picker result every later onResume skips
     * refilling the form.
     */
    private boolean mReturnedFromOnActivityResult;
    /**
     * statusCallback links an OPENED session only when this is true, so a session opened without
     * pressing the button does not start linking.
     */
    private boolean mFacebookConnectClicked;

    /**
     * Public methods
     */
    public static EditProfileFragment getInstance(FragmentManager fm) {
        // Reuses a fragment already registered under TAG; a new one is not added to the manager
        // here.
        EditProfileFragment fragment = (EditProfileFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = EditProfileFragment.newInstance();
        }

        return fragment;
    }

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView needs the inflated layout from onCreateView, so it runs here rather than in
        // onCreate.
        initView();

        // A non-null result makes onResume fill the form from the restored edits instead of
        // reloading from the server.
        restoreUserInput(savedInstanceState);
    }

    private void restoreUserInput(Bundle bundle) {
        mUser = User.fromBundle(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped after returning from the picker so the server copy does not overwrite the fields
        // and loadUserImage does not replace the newly picked picture.
        if (!mReturnedFromOnActivityResult) {
            if (mUser == null) {
                mSubscription = UserModule.getInstance()
                        .getUserObservable(UserSession.getInstance().getLogin().getUserId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<User>() {
                            @Override
                            public void onNext(User user) {
                                // A null result keeps the previous mUser; updateProfileInfo then
                                // does nothing if that is still null.
                                if (user != null) {
                                    mUser = user;
                                }

                                updateProfileInfo();
                            }
                        });
            } else {
                updateProfileInfo();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // remove cache profile image
        StorageFactory.getInstance().deleteFile("profile.jpg");

        // Cancels only the profile load; a load still in flight would otherwise call
        // updateProfileInfo on a destroyed view.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Facebook status changes are only delivered while the fragment is started; removed again
        // in onStop.
        FacebookFactory.getInstance().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();

        FacebookFactory.getInstance().removeCallback(statusCallback);
    }

    /**
     * Private methods
     */
    private void initView() {
        // Every lookup relies on getView() being non-null, which holds once onCreateView has
        // returned the layout.
        FrameLayout profileImageContainer = (FrameLayout) getView().findViewById(R.id.profileImageContainer);
        mProfileImage = (CircleImageView) getView().findViewById(R.id.profileImage);
        mFacebookConnect = (Button) getView().findViewById(R.id.facebookConnect);

        mUserName = (EditText) getView().findViewById(R.id.userName);

        mFirstName = (EditText) getView().findViewById(R.id.firstName);
        mLastName = (EditText) getView().findViewById(R.id.lastName);
        mGender = (Spinner) getView().findViewById(R.id.genderSpinner);
        mDateOfBirth = (TextView) getView().findViewById(R.id.dateOfBirth);
        mEmail = (EditText) getView().findViewById(R.id.email);
        mNewsletterSwitch = (SwitchCompat) getView().findViewById(R.id.newsletterSwitch);

        final Button changePassword = (Button) getView().findViewById(R.id.changePassword);
        final Button save = (Button) getView().findViewById(R.id.save);

        mFacebookConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before logging in so statusCallback treats the next OPENED state as a link
                // request.
                mFacebookConnectClicked = true;

                if (!FacebookFactory.getInstance().isOpened()) {
                    logInToFacebook();
                } else {
                    logOutFromFacebook();
                }
            }
        });

        // Initial button text follows whether a Facebook session is already open.
        updateLoginButton(FacebookFactory.getInstance().isOpened());

        mGenderAdapter = new SpinnerHintArrayAdapter(getActivity(), R.array.gender_items);
        mGenderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mGender.setAdapter(mGenderAdapter);
        // Starts on the hint position so an untouched spinner sends no gender.
        mGender.setSelection(mGenderAdapter.getCount());

        mDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to today unless mUser has a stored date; the picker starts from mUser's
                // date, not from text already chosen in the field.
                GregorianCalendar calendar = new GregorianCalendar();

                if (mUser != null && mUser.getDateOfBirth() != null) {
                    calendar.setTime(mUser.getDateOfBirth());
                }

                DialogFactory.getInstance().showDatePickerDialog(getActivity(), calendar,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int yearSelected, int monthOfYear, int dayOfMonth) {
                                // The date is only applied while the picker's view is on screen.
                                if (view.isShown()) {
                                    GregorianCalendar calendar = new GregorianCalendar(yearSelected, monthOfYear, dayOfMonth);
                                    // Uses the default-locale date format; saveButtonClicked and
                                    // storeUserInput parse the text back with the same
                                    // getDateInstance(), so the two must stay in step.
                                    mDateOfBirth.setText(SimpleDateFormat.getDateInstance().format(calendar.getTime()));
                                }
                            }
                        });
            }
        });

        mEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Only key-down events act, so the matching key-up is not taken as a second press;
                // other keys return false and get default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_TAB) {
                        save.requestFocus();
                        handled = true;
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        saveButtonClicked();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationFactory.getInstance().showChangePassword(getActivity());
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButtonClicked();
            }
        });

        profileImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera writes its full-size shot to this file through EXTRA_OUTPUT.
                File file = StorageFactory.getInstance().createFile("profile.jpg");

                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // The gallery pick is the chooser's main intent and the camera is an extra option;
                // both return with SELECT_CAMERA_GALLERY.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, pickPhoto);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePicture});
                startActivityForResult(chooserIntent, SELECT_CAMERA_GALLERY);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Set even when the user cancels, so onResume still skips the reload.
        mReturnedFromOnActivityResult = true;

        if (requestCode == SELECT_CAMERA_GALLERY && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            // A gallery pick returns a content URI. A camera shot written to EXTRA_OUTPUT may
            // return no intent or no data, so the staged file is used; if that is missing too,
            // the URI stays null.
            if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                uri = imageReturnedIntent.getData();
            } else {
                File file = StorageFactory.getInstance().getFile("profile.jpg");
                if (file != null) {
                    uri = Uri.fromFile(file);
                }
            }

            // The image is resized to the view's current pixel size and center-cropped, so the
            // saved file matches what is displayed.
            int width = mProfileImage.getWidth();
            int height = mProfileImage.getHeight();

            // Memory cache is bypassed so a new shot written to the same profile.jpg path is not
            // served from an earlier decode.
            ImageUtils.loadImageUri(uri)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .resize(width, height)
                    .centerCrop()
                    .into(profileImageTarget);
        }
    }

    /**
     * Collects every field, stops with a toast if the email is invalid, then starts the profile
     * update and the picture upload independently of each other.
     */
    private void saveButtonClicked() {
        String firstName = null;
        String lastName = null;
        String email = null;
        boolean newsletter = false;
        String gender = null;
        Date dateOfBirth = null;

        if (mFirstName != null && mFirstName.getText() != null) {
            firstName = mFirstName.getText().toString();
        }

        if (mLastName != null && mLastName.getText() != null) {
            lastName = mLastName.getText().toString();
        }

        if (mEmail != null && mEmail.getText() != null) {
            email = mEmail.getText().toString();

            // Any text failing EMAIL_ADDRESS, including an empty field, aborts before any request
            // is made.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                ToastUtils.show(R.string.email_not_valid, Toast.LENGTH_SHORT);
                return;
            }
        }

        if (mNewsletterSwitch != null) {
            newsletter = mNewsletterSwitch.isChecked();
        }

        // Position 0 maps to "m" and any other non-hint position to "f"; e.g. with getCount() of
        // 2, positions 0 and 1 are real items and 2 is the hint.
        if (mGender != null && mGender.getSelectedItem() != null && mGender.getSelectedItemPosition() != mGenderAdapter.getCount()) {
            if (mGender.getSelectedItemPosition() == 0) {
                gender = "m";
            } else {
                gender = "f";
            }
        }

        // Text that does not parse, such as an empty field before a date is chosen, leaves
        // dateOfBirth null.
        if (mDateOfBirth != null && mDateOfBirth.getText() != null) {
            try {
                dateOfBirth = SimpleDateFormat.getDateInstance().parse(mDateOfBirth.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        UserModule.getInstance().getUpdateUserInfoObservable(firstName, lastName, email, newsletter, gender, dateOfBirth)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Response>() {
                    @Override
                    public void onNext(Response response) {
                        ToastUtils.show(R.string.update_profile_info_success, Toast.LENGTH_SHORT);

                        // Closes the screen after success only if the fragment is still attached.
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);

                        // Errors the base observer already handled get no second message.
                        if (!e.isHandled()) {
                            if (e.isNetworkError()) {
                                ToastUtils.showNetworkError();
                            } else {
                                ToastUtils.show(R.string.update_profile_info_failed, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });

        // The upload starts whether or not the profile update succeeds and has no observer, so its
        // outcome is never shown.
        File file = StorageFactory.getInstance().getFile("profile.jpg");
        if (file != null) {
            UserModule.getInstance().getUploadPictureObservable(file)
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    /**
     * OPENED links the account only after a button press; CLOSED always resets the button to its
     * logged-out text.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state == SessionState.OPENED && mFacebookConnectClicked) {
                onLoggedInToFacebook(session.getAccessToken());
            } else if (state == SessionState.CLOSED) {
                onLoggedOutFromFacebook();
            }
        }
    };

    private void logInToFacebook() {
        FacebookFactory.getInstance().loginAsync(getActivity(), statusCallback);
    }

    /**
     * Shows a progress dialog, then fetches the Facebook uid. A user already linked (uid > 0) may
     * only reconnect the same account; a different account is logged out and a wrong-user dialog
     * appears. An unlinked user, or a null mUser, links whatever account opened. The success path
     * passes the dialog to addFacebookConnection, which dismisses it.
     */
    private void onLoggedInToFacebook(final String token) {
        final DialogFragment authorizationProgress = DialogFactory.getInstance().showProgressDialog(
                getActivity().getSupportFragmentManager(), R.string.authorizing);

        FacebookFactory.getInstance().getUidAsync(new FacebookUidRetrievedListener() {
            @Override
            public void onFacebookUidRetrieved(final long uid) {
                if (mUser != null && mUser.getFacebookUid() > 0) {
                    if (mUser.getFacebookUid() == uid) {
                        addFacebookConnection(uid, token, authorizationProgress);
                    } else {
                        FacebookFactory.getInstance().logoutAsync(new FacebookLogoutListener() {
                            @Override
                            public void onLoggedOut() {
                                if (authorizationProgress != null) {
                                    authorizationProgress.dismiss();
                                }

                                new MessageDialog.Builder(getActivity())
                                        .setTitle(R.string.authorize_error_title)
                                        .setMessage(R.string.facebook_wrong_user)
                                        .show(getActivity().getSupportFragmentManager());
                            }
                        });
                    }
                } else {
                    addFacebookConnection(uid, token, authorizationProgress);
                }
            }
        });
    }

    private void logOutFromFacebook() {
        // Users who signed in through Facebook cannot disconnect here, and updateLoginButton hides
        // the button for them. Otherwise the server link is removed first; only then is the local
        // uid reset to 0, the SDK session closed and the button updated.
        if (!UserSession.getInstance().getLogin().getLoginType().equals("facebook")) {
            MiscFactory.getInstance().getRemoveFacebookConnectionObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Response>() {
                        @Override
                        public void onNext(Response response) {
                            UserSession.getInstance().getUser().updateFacebookUid(0);

                            FacebookFactory.getInstance().logoutAsync(new FacebookLogoutListener() {
                                @Override
                                public void onLoggedOut() {
                                    onLoggedOutFromFacebook();
                                }
                            });
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                }
                            }
                        }
                    });
        }
    }

    private void onLoggedOutFromFacebook() {
        updateLoginButton(false);
    }

    /**
     * Sends the token to the server. On success it stores the uid on the session user and shows
     * the log-out text. On failure it closes the SDK session before dismissing the dialog and
     * reporting, so the app does not stay logged in to Facebook without a server link.
     */
    private void addFacebookConnection(final long uid, String token, final DialogFragment dialogFragment) {
        MiscFactory.getInstance().getAddFacebookConnectionObservable(token)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                UserSession.getInstance().getUser().updateFacebookUid(uid);

                updateLoginButton(true);

                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            }

            @Override
            public void onError(final RestError e) {
                super.onError(e);

                FacebookFactory.getInstance().logoutAsync(new FacebookLogoutListener() {
                    @Override
                    public void onLoggedOut() {
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }

                        if (!e.isHandled()) {
                            if (e.isNetworkError()) {
                                ToastUtils.showNetworkError();
                            } else {
                                new MessageDialog.Builder(getActivity())
                                        .setTitle(R.string.authorize_error_title)
                                        .setMessage(StringUtils.format(R.string.facebook_wrong_facebook_user_format,
                                                StringUtils.getString(R.string.app_name)))
                                        .show(getActivity().getSupportFragmentManager());
                            }
                        }
                    }
                });
            }
        });
    }

    private void updateLoginButton(boolean isLoggedIn) {
        // Visibility depends only on the login type, text only on isLoggedIn.
        if (!UserSession.getInstance().getLogin().getLoginType().equals("facebook")) {
            mFacebookConnect.setVisibility(View.VISIBLE);
        } else {
            mFacebookConnect.setVisibility(View.GONE);
        }

        if (isLoggedIn) {
            mFacebookConnect.setText(R.string.facebook_log_out);
        } else {
            mFacebookConnect.setText(R.string.facebook_login);
        }
    }

    private void updateProfileInfo() {
        if (mUser != null) {
            // The user image is requested at the cached dimension size, with the placeholder shown
            // while loading and on error.
            int size = ArtworkCache.getInstance().getSize(R.dimen.edit_profile_profile_image_size);
            int placeholderId = R.drawable.profile_placeholder;

            ImageUtils.loadUserImage(mUser, size)
                    .fit()
                    .error(placeholderId)
                    .placeholder(placeholderId)
                    .into(mProfileImage);

            if (mUser.getUsername() != null) {
                mUserName.setText(mUser.getUsername());
            }

            if (mUser.getFirstName() != null) {
                mFirstName.setText(mUser.getFirstName());
            }

            if (mUser.getLastName() != null) {
                mLastName.setText(mUser.getLastName());
            }

            // Unlike the name fields, email is set even when null, clearing the field.
            if (mEmail != null) {
                mEmail.setText(mUser.getEmail());
            }

            if (mNewsletterSwitch != null) {
                mNewsletterSwitch.setChecked(mUser.isNewsletter());
            }

            // Matches the first letter case-insensitively, so "male" selects 0 and "F" selects 1;
            // any other value leaves the current selection.
            if (mGender != null && mUser.getGender() != null && !mUser.getGender().isEmpty()) {
                if (mUser.getGender().toLowerCase().startsWith("m")) {
                    mGender.setSelection(0);
                }

                if (mUser.getGender().toLowerCase().startsWith("f")) {
                    mGender.setSelection(1);
                }
            }

            if (mDateOfBirth != null && mUser.getDateOfBirth() != null) {
                mDateOfBirth.setText(SimpleDateFormat.getDateInstance().format(mUser.getDateOfBirth()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        storeUserInput(bundle);
    }

    /**
     * Builds a new User from mUser's id, username, picture and Facebook uid plus the current field
     * values, so recreation restores the edits; nothing is stored while mUser is null.
     */
    private void storeUserInput(Bundle bundle) {
        if (mUser != null) {
            User tmpUser = new User();

            tmpUser.setId(mUser.getId());
            tmpUser.setUsername(mUser.getUsername());
            tmpUser.setPicture(mUser.getPicture());
            tmpUser.setFacebookUid(mUser.getFacebookUid());

            if (mFirstName != null && mFirstName.getText() != null) {
                tmpUser.setFirstName(mFirstName.getText().toString());
            }

            if (mLastName != null && mLastName.getText() != null) {
                tmpUser.setLastName(mLastName.getText().toString());
            }

            if (mEmail != null && mEmail.getText() != null) {
                tmpUser.setEmail(mEmail.getText().toString());
            }

            if (mNewsletterSwitch != null) {
                tmpUser.setNewsletter(mNewsletterSwitch.isChecked());
            }

            if (mGender != null && mGender.getSelectedItem() != null && mGender.getSelectedItemPosition() != mGenderAdapter.getCount()) {
                // Same mapping as saveButtonClicked: position 0 is "m", any other non-hint
                // position "f".
                tmpUser.setGender(mGender.getSelectedItemPosition() == 0 ? "m" : "f");
            }

            try {
                // A parse failure leaves the date unset on the saved copy.
                tmpUser.setDateOfBirth(SimpleDateFormat.getDateInstance().parse(mDateOfBirth.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            User.toBundle(bundle, tmpUser);
        }
    }

    /**
     * Picasso keeps only a weak reference to a Target, so this one is held in a field to survive
     * until the load finishes.
     */
    private Target profileImageTarget = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            if (bitmap != null && !bitmap.isRecycled()) {
                if (mProfileImage != null) {
                    mProfileImage.setImageBitmap(bitmap);
                }

                // Recreates profile.jpg from the resized, cropped bitmap, so the upload in
                // saveButtonClicked sends this version rather than the original shot.
                File file = StorageFactory.getInstance().createFile("profile.jpg");
                ImageUtils.saveCompressedBitmapToFile(bitmap, file);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }
    };
}
