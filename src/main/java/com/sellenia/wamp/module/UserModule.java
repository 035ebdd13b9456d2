/*
 * Wraps the user-account REST calls (password change, push token, sharing settings, profile
 * updates, user lookup and profile picture upload) in Observables, and keeps UserSession and local
 * storage in step with the results. Most methods use Observable.create, so the blocking
 * UserService call runs on subscription. The sharing update and the profile update instead return
 * UserService's own Observable, and the profile update copies the new values into the session user
 * for each response it emits. A picture upload checks the file's size and image type before
 * sending it, and reports its progress and outcome only through system notifications, with one id
 * for the ongoing upload and another for the result.
 */
package com.sellenia.wamp.module;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sellenia.wamp.App;
import com.sellenia.wamp.MyProfileFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.model.Sharing;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.UserService;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.SizeUtils;
import com.sellenia.wamp.util.StringUtils;

import java.io.File;
import java.util.Date;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class UserModule {
    private static UserModule instance;
    /**
     * Id of the ongoing upload notification; cancelUploadingNotification removes it by this id
     * before a result notification is posted.
     */
    private static final int NOTIFICATION_ID_UPLOADING = 3;
    /**
     * The result uses its own id, so cancelling the progress notification does not remove it, and
     * each new result replaces the previous one.
     */
    private static final int NOTIFICATION_ID_UPLOADING_FINISH = 4;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. A file of exactly this size is still accepted, because
     * the check uses strictly greater than.
     */
    private static final int MAX_ALLOWED_UPLOAD_SIZE = 5 * 1024 * 1024;

    private UserModule() {
    }

    public static UserModule getInstance() {
        if (instance == null) {
            instance = new UserModule();
        }
        return instance;
    }

    /**
     * Emits false, with no network call, when changePassword's local checks fail. It emits true
     * only after the service call returns without a RestError.
     */
    public Observable<Boolean> getChangePasswordObservable(final String oldPassword, final String newPassword, final String newPasswordAgain) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    boolean result = changePassword(oldPassword, newPassword, newPasswordAgain);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (RestError e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The token is saved to SecurePreferences under pushwoosh_push_token only after the server
     * accepts it. On a RestError the exception is only printed and no event reaches the
     * subscriber.
     */
    public Observable<Void> getSetPushTokenObservable(final String pushToken) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    UserService.setPushToken(pushToken);
                    SecurePreferences.getInstance().putString("pushwoosh_push_token", pushToken).apply();

                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (RestError e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public Observable<Sharing> getSharing() {
        return Observable.create(new Observable.OnSubscribe<Sharing>() {
            @Override
            public void call(Subscriber<? super Sharing> subscriber) {
                try {
                    subscriber.onNext(UserService.getSharing());
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * The boolean from uploadPicture is dropped, so the subscriber only ever gets onCompleted;
     * success or failure shows only in the notifications.
     */
    public Observable<Void> getUploadPictureObservable(final File image) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                uploadPicture(image);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * The session user is updated only for responses the service Observable emits. An error passes
     * through doOnNext and leaves the session user unchanged.
     */
    public Observable<Response> getUpdateUserInfoObservable(final String firstName, final String lastName, final String email, final boolean newsletter, final String gender, final Date dateOfBirth) {
        return UserService.updateUser(firstName, lastName, email, newsletter, gender, dateOfBirth)
                .doOnNext(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        UserSession.getInstance().getUser().updateUser(firstName, lastName, email, newsletter, gender, dateOfBirth);
                    }
                });
    }

    /**
     * For the logged-in user's id, any cached session user is emitted first, and then, while
     * logged in, the freshly fetched user as well, so a subscriber can receive two values. Any
     * other id gets one fetched value. A RestError is only printed, and the stream still
     * completes.
     */
    public Observable<User> getUserObservable(final int userId) {
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                try {
                    if (userId == UserSession.getInstance().getLogin().getUserId()) {
                        User cachedUser = UserSession.getInstance().getUser();
                        if (cachedUser != null) {
                            subscriber.onNext(cachedUser);
                        }

                        if (UserSession.getInstance().isLoggedIn()) {
                            User user = UserService.getUser();
                            if (user != null) {
                                UserSession.getInstance().setUser(user);

                                // && binds tighter than ||. The image is saved when a non-null
                                // cached picture id differs from the new one, or whenever the
                                // offline user image file is missing, even with no cached user.
                                if (cachedUser != null && cachedUser.getPicture() != null
                                        && !cachedUser.getPicture().equals(user.getPicture()) || !isUserImageOffline()) {
                                    ImageUtils.saveUserImage(user);
                                }
                            }

                            // Emitted even when UserService.getUser returned null.
                            subscriber.onNext(user);
                        }
                    } else {
                        subscriber.onNext(UserService.getUser(userId));
                    }
                } catch (RestError e) {
                    e.printStackTrace();
                }

                subscriber.onCompleted();
            }

            // The file name is built from the first two values that getUserImageSizes returns for
            // the offline user size, and looked up under /artwork. Any non-null File from
            // StorageFactory counts as present.
            private boolean isUserImageOffline() {
                int size = SizeUtils.getUserSizeOffline();
                int[] offlineImageSizes = ImageUtils.getUserImageSizes(size);
                String fileName = ImageUtils.getOfflineFilename("user", offlineImageSizes[0], offlineImageSizes[1]);
                File file = StorageFactory.getInstance().getFile("/artwork", fileName);
                return file != null;
            }
        });
    }

    public Observable<Response> getUpdateSharingObservable(Sharing sharing) {
        return UserService.updateSharing(sharing);
    }

    /**
     * All three inputs must be non-empty and the two new entries equal. Otherwise the method
     * returns false without contacting the server. A RestError from the service propagates to the
     * caller.
     */
    private boolean changePassword(String oldPassword, String newPassword, String newPasswordAgain) throws RestError {
        boolean changePasswordSuccess = false;
        if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !newPasswordAgain.isEmpty() && newPassword.equals(newPasswordAgain)) {
            UserService.changePassword(oldPassword, newPassword);
            changePasswordSuccess = true;
        }

        return changePasswordSuccess;
    }

    /**
     * The current picture id is captured before the upload, so the session user and the saved
     * image are refreshed only when the server returns a different id. The return value is true
     * only after a non-empty id comes back.
     */
    private boolean uploadPicture(File image) {
        String previousUserPictureId = null;
        String pictureId;
        User user = UserSession.getInstance().getUser();

        if (user != null && user.getPicture() != null && !user.getPicture().isEmpty()) {
            previousUserPictureId = user.getPicture();
        }

        // A null file or one over the limit fails before the progress notification is shown, so
        // there is nothing to cancel.
        if (image == null || image.length() > MAX_ALLOWED_UPLOAD_SIZE) {
            showUploadFailedNotification();
            return false;
        }

        Uri uri = Uri.fromFile(image);
        String mimeType = App.getInstance().getContentResolver().getType(uri);

        // if mime type is null try and get mime type from file extension
        if (mimeType == null || mimeType.isEmpty() && uri.getPath() != null) {
            // endsWith is case-sensitive, so an extension such as .JPG matches neither branch and
            // the upload fails at the next check.
            if (uri.getPath().endsWith(".jpeg") || uri.getPath().endsWith(".jpg")) {
                mimeType = "image/jpeg";
            } else if (uri.getPath().endsWith(".png")) {
                mimeType = "image/png";
            }
        }

        // Only JPEG and PNG pass; a type the resolver reported for anything else fails here even
        // if the extension looks like an image.
        if (mimeType == null || (!mimeType.equals("image/jpeg") && !mimeType.equals("image/png"))) {
            showUploadFailedNotification();
            return false;
        }

        try {
            showUploadingNotification();
            pictureId = UserService.uploadImage(mimeType, image);

            // A null or empty id counts as a failure even though the call did not throw.
            if (pictureId == null || pictureId.isEmpty()) {
                cancelUploadingNotification();
                showUploadFailedNotification();
                return false;
            }

            if (!pictureId.equals(previousUserPictureId)) {
                UserSession.getInstance().getUser().updatePicture(pictureId);
                ImageUtils.saveUserImage(UserSession.getInstance().getUser());
            }

            // The StorageFactory file profile.jpg is deleted after every successful upload,
            // including one that returned the same picture id.
            StorageFactory.getInstance().deleteFile("profile.jpg");
            // On every path after showUploadingNotification, the ongoing notification is cancelled
            // before the result notification is posted.
            cancelUploadingNotification();
            showUploadSuccessNotification();

            return true;
        } catch (RestError restError) {
            restError.printStackTrace();
            cancelUploadingNotification();
            showUploadFailedNotification();
        }

        return false;
    }

    private void showUploadingNotification() {
        // Indeterminate progress (setProgress 0, 0, true) together with setOngoing keeps this
        // notification showing until cancelUploadingNotification removes it.
        Notification.Builder builder = new Notification.Builder(App.getInstance())
                .setContentTitle(StringUtils.getString(R.string.app_name))
                .setContentText(StringUtils.getString(R.string.uploading_picture))
                .setSmallIcon(R.drawable.notification_icon)
                .setProgress(0, 0, true)
                .setTicker(StringUtils.getString(R.string.uploading_picture))
                .setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_UPLOADING, builder.build());
    }

    private void cancelUploadingNotification() {
        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_UPLOADING);
    }

    private void showUploadFailedNotification() {
        showUploadFinishedNotification(false);
    }

    private void showUploadSuccessNotification() {
        showUploadFinishedNotification(true);
    }

    /**
     * Tapping the result opens MyProfileFragmentActivity. REORDER_TO_FRONT brings an existing
     * instance forward instead of stacking a new one, and request code 0 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent across uploads.
     */
    private void showUploadFinishedNotification(boolean success) {
        String info;

        if (success) {
            info = StringUtils.getString(R.string.upload_picture_success);
        } else {
            info = StringUtils.getString(R.string.upload_picture_failed);
        }

        Intent intent = new Intent(App.getInstance(), MyProfileFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(App.getInstance(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(App.getInstance())
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setContentTitle(StringUtils.getString(R.string.app_name))
                .setContentText(info)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(info);

        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_UPLOADING_FINISH, builder.build());
    }
}
