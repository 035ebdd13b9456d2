/*
 * Shows the app's dialogs through one shared factory instance. Nearly every method builds one
 * DialogFragment subclass from its arguments and shows it on the given FragmentManager under a
 * fixed tag. It does so only when no fragment with that tag is already attached, so a second
 * request while one is open is dropped instead of stacking a copy. Methods that return the dialog
 * give null when the show was skipped, so callers must check for null. The date picker is a plain
 * platform dialog and has no such guard.
 */
package com.sellenia.wamp.factory;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.fragment.dialog.AddToPlaylistDialog;
import com.sellenia.wamp.fragment.dialog.AuthorizeDeviceDialog;
import com.sellenia.wamp.fragment.dialog.ChangeUserDialog;
import com.sellenia.wamp.fragment.dialog.ContributorsForTrackDialog;
import com.sellenia.wamp.fragment.dialog.ConversionToTidalDialog;
import com.sellenia.wamp.fragment.dialog.CreateNewPlaylistDialog;
import com.sellenia.wamp.fragment.dialog.DeauthorizeDeviceDialog;
import com.sellenia.wamp.fragment.dialog.DeleteOfflineContentDialog;
import com.sellenia.wamp.fragment.dialog.DeleteUserPlaylistDialog;
import com.sellenia.wamp.fragment.dialog.DeviceAuthorizedErrorDialog;
import com.sellenia.wamp.fragment.dialog.ForgotPasswordDialog;
import com.sellenia.wamp.fragment.dialog.HiFiUpgradedDialog;
import com.sellenia.wamp.fragment.dialog.LogOutDialog;
import com.sellenia.wamp.fragment.dialog.MobileOffliningNotAllowedDialog;
import com.sellenia.wamp.fragment.dialog.OfflineExpiredDialog;
import com.sellenia.wamp.fragment.dialog.OfflineTrackNotAvailableDialog;
import com.sellenia.wamp.fragment.dialog.ProgressDialog;
import com.sellenia.wamp.fragment.dialog.PromptDialog;
import com.sellenia.wamp.fragment.dialog.RemoveFromFavoritesDialog;
import com.sellenia.wamp.fragment.dialog.RemoveFromOfflineDialog;
import com.sellenia.wamp.fragment.dialog.RemoveFromPlaylistDialog;
import com.sellenia.wamp.fragment.dialog.RenamePlaylistDialog;
import com.sellenia.wamp.fragment.dialog.RestoreOfflineContentDialog;
import com.sellenia.wamp.fragment.dialog.ShareAlbumDialog;
import com.sellenia.wamp.fragment.dialog.ShareArtistDialog;
import com.sellenia.wamp.fragment.dialog.SharePlaylistDialog;
import com.sellenia.wamp.fragment.dialog.ShareTrackDialog;
import com.sellenia.wamp.fragment.dialog.SortFavoriteAlbumsDialog;
import com.sellenia.wamp.fragment.dialog.SortFavoriteArtistsDialog;
import com.sellenia.wamp.fragment.dialog.SortFavoritePlaylistsDialog;
import com.sellenia.wamp.fragment.dialog.SortFavoriteTracksDialog;
import com.sellenia.wamp.fragment.dialog.SortOfflineAlbumsDialog;
import com.sellenia.wamp.fragment.dialog.SortOfflinePlaylistsDialog;
import com.sellenia.wamp.fragment.dialog.SortOwnAndFavoritePlaylistsDialog;
import com.sellenia.wamp.fragment.dialog.StandardPromptDialog;
import com.sellenia.wamp.interfaces.OfflineContentDeletedListener;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Client;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds no state of its own besides the shared instance, so every method depends only on its
 * arguments and on the fragments already attached to the given FragmentManager.
 */
public class DialogFactory {

    /**
     * Created on the first getInstance call and kept in this static field after that.
     */
    private static DialogFactory instance;

    /**
     * Lazily creates the instance on first use and returns the same object on every later call.
     */
    public static DialogFactory getInstance() {
        if (instance == null) {
            instance = new DialogFactory();
        }

        return instance;
    }

    /**
     * Unlike the other methods, this one also accepts a null fragmentManager and returns null
     * without showing anything. The literal tag used in the lookup and in show must stay
     * identical, or the duplicate check never finds the open dialog and a second copy is shown.
     */
    public AddToPlaylistDialog showAddToPlaylistDialog(FragmentManager fragmentManager, List<Playlist> playlistList, List<Track> trackList, String source) {
        AddToPlaylistDialog dialog = null;

        if (fragmentManager == null || fragmentManager.findFragmentByTag("addToPlaylistDialog") != null) {
            return dialog;
        }

        // Built through the dialog's newInstance method with both lists and the source string,
        // rather than through a constructor as most dialogs here are.
        dialog = AddToPlaylistDialog.newInstance(playlistList, trackList, source);

        dialog.show(fragmentManager, "addToPlaylistDialog");

        return dialog;
    }

    /**
     * Returns nothing, so the caller cannot tell whether a dialog was shown. The observer is only
     * handed to the new dialog, and when the tag is already taken the observer is not attached
     * anywhere.
     */
    public void showAuthorizeDeviceDialog(FragmentManager fragmentManager, BaseObserver<Void> observer) {
        if (fragmentManager.findFragmentByTag("authorizeDeviceDialog") == null) {
            AuthorizeDeviceDialog dialog = new AuthorizeDeviceDialog(observer);
            dialog.show(fragmentManager, "authorizeDeviceDialog");
        }
    }

    public void showChangeUserDialog(Context context, FragmentManager fragmentManager, ChangeUserDialog.ChangeUserListener listener) {
        if (fragmentManager.findFragmentByTag("changeUserDialog") == null) {
            ChangeUserDialog dialog = new ChangeUserDialog(context, listener);
            dialog.show(fragmentManager, "changeUserDialog");
        }
    }

    /**
     * Uses the dialog class's TAG constant for both the lookup and show, so the two always match.
     * Returns null when a dialog under that tag is already attached.
     */
    public ContributorsForTrackDialog showContributorsForTrackDialog(FragmentManager fragmentManager, int trackId) {
        ContributorsForTrackDialog dialog = null;

        if (fragmentManager.findFragmentByTag(ContributorsForTrackDialog.TAG) == null) {
            dialog = ContributorsForTrackDialog.newInstance(trackId);
            dialog.show(fragmentManager, ContributorsForTrackDialog.TAG);
        }

        return dialog;
    }

    public void showConversionToTidalDialog(Context context, FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(ConversionToTidalDialog.TAG) == null) {
            ConversionToTidalDialog dialog = new ConversionToTidalDialog(context);
            dialog.show(fragmentManager, ConversionToTidalDialog.TAG);
        }
    }

    /**
     * Returns null if a create-playlist dialog is already attached; otherwise returns the new
     * dialog after show has been called on it.
     */
    public CreateNewPlaylistDialog showCreateNewPlaylistDialog(FragmentManager fragmentManager, String source) {
        CreateNewPlaylistDialog dialog = null;

        if (fragmentManager.findFragmentByTag("createNewPlaylistDialog") == null) {
            dialog = new CreateNewPlaylistDialog(source);
            dialog.show(fragmentManager, "createNewPlaylistDialog");
        }

        return dialog;
    }

    /**
     * Opens a platform DatePickerDialog preset to the given date, or to the current date when the
     * calendar is null or holds a non-positive year, a negative month or a non-positive day.
     * Calendar months are zero-based, so month 0 (January) passes the check. A calendar set to 5
     * March 2010 yields year 2010, month 2 and day 5. This is not a DialogFragment, so there is no
     * tag check and each call opens another dialog.
     */
    public void showDatePickerDialog(Context activity, GregorianCalendar calendar, DatePickerDialog.OnDateSetListener listener) {
        if (calendar == null ||
                calendar.get(Calendar.YEAR) <= 0 ||
                calendar.get(Calendar.MONTH) < 0 ||
                calendar.get(Calendar.DAY_OF_MONTH) <= 0) {
            // Reassigns only the local parameter, so the caller's calendar object is left as it
            // was.
            calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The month is passed through unchanged because DatePickerDialog also expects a zero-based
        // month.
        DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, month, day);
        dialog.show();
    }

    public void showDeauthorizeDeviceDialog(FragmentManager fragmentManager, Client client, BaseObserver<Void> observer) {
        if (fragmentManager.findFragmentByTag("deauthorizeDeviceDialog") == null) {
            DeauthorizeDeviceDialog dialog = new DeauthorizeDeviceDialog(client, observer);
            dialog.show(fragmentManager, "deauthorizeDeviceDialog");
        }
    }

    /**
     * Returns null if a delete-offline-content dialog is already attached. The listener goes only
     * to the newly built dialog.
     */
    public DeleteOfflineContentDialog showDeleteOfflineContentDialog(Context context, FragmentManager fragmentManager,
                                                                     OfflineContentDeletedListener offlineContentDeletedListener) {
        DeleteOfflineContentDialog dialog = null;

        if (fragmentManager.findFragmentByTag("deleteOfflineContentDialog") == null) {
            dialog = new DeleteOfflineContentDialog(context, offlineContentDeletedListener);
            dialog.show(fragmentManager, "deleteOfflineContentDialog");
        }

        return dialog;
    }

    public void showDeleteUserPlaylistDialog(FragmentManager fragmentManager, Playlist playlist, BaseObserver<Void> observer) {
        if (fragmentManager.findFragmentByTag("deleteUserPlaylistDialog") == null) {
            DeleteUserPlaylistDialog dialog = new DeleteUserPlaylistDialog(playlist, observer);
            dialog.show(fragmentManager, "deleteUserPlaylistDialog");
        }
    }

    public void showDeviceAuthorizedErrorDialog(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag("deviceAuthorizedErrorDialog") == null) {
            DeviceAuthorizedErrorDialog dialog = new DeviceAuthorizedErrorDialog();
            dialog.show(fragmentManager, "deviceAuthorizedErrorDialog");
        }
    }

    /**
     * The int message and the user name are passed to the dialog constructor as they are.
     */
    public void showForgotPasswordDialog(FragmentManager fragmentManager, int message, CharSequence userName) {
        if (fragmentManager.findFragmentByTag("forgotPasswordDialog") == null) {
            ForgotPasswordDialog dialog = new ForgotPasswordDialog(message, userName);
            dialog.show(fragmentManager, "forgotPasswordDialog");
        }
    }

    /**
     * Looks up the dialog class's TAG constant and shows under that same tag, returning null when
     * one is already attached.
     */
    public HiFiUpgradedDialog showHiFiUpgradedDialog(Context context, FragmentManager fragmentManager) {
        HiFiUpgradedDialog dialog = null;

        if (fragmentManager.findFragmentByTag(HiFiUpgradedDialog.TAG) == null) {
            dialog = new HiFiUpgradedDialog(context);
            dialog.show(fragmentManager, HiFiUpgradedDialog.TAG);
        }

        return dialog;
    }

    public void showLogOutDialog(Context context, FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag("logOutDialog") == null) {
            LogOutDialog dialog = new LogOutDialog(context);
            dialog.show(fragmentManager, "logOutDialog");
        }
    }

    /**
     * Returns null when a dialog under this tag is already attached. In that case the listener
     * passed in is not connected to any dialog.
     */
    public MobileOffliningNotAllowedDialog showMobileOffliningNotAllowedDialog(FragmentManager fragmentManager,
                                                                               MobileOffliningNotAllowedDialog.MobileOffliningAllowedListener listener) {
        MobileOffliningNotAllowedDialog dialog = null;

        if (fragmentManager.findFragmentByTag("mobileOffliningNotAllowedDialog") == null) {
            dialog = new MobileOffliningNotAllowedDialog(listener);
            dialog.show(fragmentManager, "mobileOffliningNotAllowedDialog");
        }

        return dialog;
    }

    public void showOfflineExpiredDialog(Context context, FragmentManager fragmentManager, OfflineExpiredDialog.OfflineExpiredListener offlineExpiredListener) {
        if (fragmentManager.findFragmentByTag("offlineExpiredDialog") == null) {
            OfflineExpiredDialog dialog = new OfflineExpiredDialog(context, offlineExpiredListener);
            dialog.show(fragmentManager, "offlineExpiredDialog");
        }
    }

    public void showOfflineTrackNotAvailableDialog(Context context, FragmentManager fragmentManager, Track track) {
        if (fragmentManager.findFragmentByTag("offlineTrackNotAvailableDialog") == null) {
            OfflineTrackNotAvailableDialog dialog = new OfflineTrackNotAvailableDialog(context, track);
            dialog.show(fragmentManager, "offlineTrackNotAvailableDialog");
        }
    }

    /**
     * Unlike the other show methods, this overload reuses an existing progress dialog only while
     * it still has a live Dialog object. A fragment found under the tag whose getDialog is null is
     * replaced by a new one shown under the same tag. So this overload never returns null: it
     * returns either the live existing dialog or the new one.
     */
    public DialogFragment showProgressDialog(FragmentManager fragmentManager, int message) {
        // Assumes whatever is attached under "progressDialog" is a DialogFragment; both overloads
        // share this tag.
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("progressDialog");

        if (dialog == null || dialog.getDialog() == null) {
            dialog = new ProgressDialog(message);
            dialog.show(fragmentManager, "progressDialog");
        }

        return dialog;
    }

    /**
     * This overload shares the "progressDialog" tag with the int overload, so only one progress
     * dialog can be open across both. It returns null whenever any fragment holds the tag, even
     * one whose dialog is gone, and that case is handled differently by the int overload.
     */
    public DialogFragment showProgressDialog(FragmentManager fragmentManager, String title, String message) {
        DialogFragment dialog = null;

        if (fragmentManager.findFragmentByTag("progressDialog") == null) {
            dialog = new ProgressDialog(title, message);
            dialog.show(fragmentManager, "progressDialog");
        }

        return dialog;
    }

    /**
     * Only one standard prompt can be attached at a time. A second call while one is open returns
     * null, and its titles and listener are discarded, so callers that need the answer must handle
     * a null result.
     */
    public StandardPromptDialog showPromptDialog(FragmentManager fragmentManager, String title, String message,
                                                 String positiveBtnTitle, String negativeBtnTitle, PromptDialog.PromptDialogListener listener) {
        StandardPromptDialog dialog = null;

        if (fragmentManager.findFragmentByTag("standardPromptDialog") == null) {
            dialog = new StandardPromptDialog(title, message, positiveBtnTitle, negativeBtnTitle, listener);
            dialog.show(fragmentManager, "standardPromptDialog");
        }

        return dialog;
    }

    /**
     * The item is passed to the dialog as a plain Object; this method does no type checking on it.
     * The observer is typed for a Boolean result.
     */
    public void showRemoveFromFavoritesDialog(FragmentManager fragmentManager, Object item, BaseObserver<Boolean> observer) {
        if (fragmentManager.findFragmentByTag("removeFromFavoritesDialog") == null) {
            RemoveFromFavoritesDialog dialog = new RemoveFromFavoritesDialog(item, observer);
            dialog.show(fragmentManager, "removeFromFavoritesDialog");
        }
    }

    /**
     * Same pattern as the favorites removal, but under its own tag, so a favorites dialog and an
     * offline dialog can be open together.
     */
    public void showRemoveFromOfflineDialog(FragmentManager fragmentManager, Object item, BaseObserver<Boolean> observer) {
        if (fragmentManager.findFragmentByTag("removeFromOfflineDialog") == null) {
            RemoveFromOfflineDialog dialog = new RemoveFromOfflineDialog(item, observer);
            dialog.show(fragmentManager, "removeFromOfflineDialog");
        }
    }

    /**
     * Passes the playlist, the track's position and an observer typed for an Integer result to the
     * dialog, with no range check on the position here.
     */
    public void showRemoveFromPlaylistDialog(FragmentManager fragmentManager, Playlist playlist, int trackPosition, BaseObserver<Integer> observer) {
        if (fragmentManager.findFragmentByTag("removeFromPlaylistDialog") == null) {
            RemoveFromPlaylistDialog dialog = new RemoveFromPlaylistDialog(playlist, trackPosition, observer);
            dialog.show(fragmentManager, "removeFromPlaylistDialog");
        }
    }

    public void showRenamePlaylistDialog(FragmentManager fragmentManager, Playlist playlist, BaseObserver<Playlist> observer) {
        if (fragmentManager.findFragmentByTag("renamePlaylistDialog") == null) {
            RenamePlaylistDialog dialog = new RenamePlaylistDialog(playlist, observer);
            dialog.show(fragmentManager, "renamePlaylistDialog");
        }
    }

    /**
     * Returns null if a restore-offline-content dialog is already attached; otherwise returns the
     * new dialog with the client list and listener passed to it.
     */
    public RestoreOfflineContentDialog showRestoreOfflineContentDialog(Context context, FragmentManager fragmentManager,
                                                                       List<Client> clients, RestoreOfflineContentDialog.RestoreOfflineContentListener listener) {
        RestoreOfflineContentDialog dialog = null;

        if (fragmentManager.findFragmentByTag("restoreOfflineContentDialog") == null) {
            dialog = new RestoreOfflineContentDialog(context, clients, listener);
            dialog.show(fragmentManager, "restoreOfflineContentDialog");
        }

        return dialog;
    }

    public void showShareAlbumDialog(Context context, FragmentManager fragmentManager, Album album) {
        if (fragmentManager.findFragmentByTag("shareAlbumDialog") == null) {
            ShareAlbumDialog dialog = new ShareAlbumDialog(context, album);
            dialog.show(fragmentManager, "shareAlbumDialog");
        }
    }

    /**
     * An artist whose id is 2935 never gets a share dialog. The id test runs before the tag
     * lookup, so the artist must not be null even when a share dialog is already open.
     */
    public void showShareArtistDialog(Context context, FragmentManager fragmentManager, Artist artist) {
        if (artist.getArtistId() != 2935 && fragmentManager.findFragmentByTag("shareArtistDialog") == null) {
                ShareArtistDialog dialog = new ShareArtistDialog(context, artist);
                dialog.show(fragmentManager, "shareArtistDialog");
        }
    }

    public void showSharePlaylistDialog(Context context, FragmentManager fragmentManager, Playlist playlist) {
        if (fragmentManager.findFragmentByTag("sharePlaylistDialog") == null) {
            SharePlaylistDialog dialog = new SharePlaylistDialog(context, playlist);
            dialog.show(fragmentManager, "sharePlaylistDialog");
        }
    }

    public void showShareTrackDialog(Context context, FragmentManager fragmentManager, Track track) {
        if (fragmentManager.findFragmentByTag("shareTrackDialog") == null) {
            ShareTrackDialog dialog = new ShareTrackDialog(context, track);
            dialog.show(fragmentManager, "shareTrackDialog");
        }
    }

    /**
     * The four favorite-sort dialogs receive the current sort string as well as the listener. The
     * own-and-favorite and offline sort dialogs below receive only the listener.
     */
    public void showSortFavoriteAlbumsDialog(FragmentManager fragmentManager, SortChangedListener listener, String currentSort) {
        if (fragmentManager.findFragmentByTag("sortFavoriteAlbumsDialog") == null) {
            SortFavoriteAlbumsDialog dialog = new SortFavoriteAlbumsDialog(listener, currentSort);
            dialog.show(fragmentManager, "sortFavoriteAlbumsDialog");
        }
    }

    public void showSortFavoriteArtistsDialog(FragmentManager fragmentManager, SortChangedListener listener, String currentSort) {
        if (fragmentManager.findFragmentByTag("sortFavoriteArtistsDialog") == null) {
            SortFavoriteArtistsDialog dialog = new SortFavoriteArtistsDialog(listener, currentSort);
            dialog.show(fragmentManager, "sortFavoriteArtistsDialog");
        }
    }

    public void showSortFavoritePlaylistsDialog(FragmentManager fragmentManager, SortChangedListener listener, String currentSort) {
        if (fragmentManager.findFragmentByTag("sortFavoritePlaylistsDialog") == null) {
            SortFavoritePlaylistsDialog dialog = new SortFavoritePlaylistsDialog(listener, currentSort);
            dialog.show(fragmentManager, "sortFavoritePlaylistsDialog");
        }
    }

    public void showSortFavoriteTracksDialog(FragmentManager fragmentManager, SortChangedListener listener, String currentSort) {
        if (fragmentManager.findFragmentByTag("sortFavoriteTracksDialog") == null) {
            SortFavoriteTracksDialog dialog = new SortFavoriteTracksDialog(listener, currentSort);
            dialog.show(fragmentManager, "sortFavoriteTracksDialog");
        }
    }

    /**
     * Each sort dialog has its own tag, so sort dialogs for different lists are not blocked by one
     * another.
     */
    public void showSortOwnAndFavoritePlaylistsDialog(FragmentManager fragmentManager, SortChangedListener listener) {
        if (fragmentManager.findFragmentByTag("sortOwnAndFavoritePlaylistsDialog") == null) {
            SortOwnAndFavoritePlaylistsDialog dialog = new SortOwnAndFavoritePlaylistsDialog(listener);
            dialog.show(fragmentManager, "sortOwnAndFavoritePlaylistsDialog");
        }
    }

    public void showSortOfflineAlbumsDialog(FragmentManager fragmentManager, SortChangedListener listener) {
        if (fragmentManager.findFragmentByTag("sortOfflineAlbumsDialog") == null) {
            SortOfflineAlbumsDialog dialog = new SortOfflineAlbumsDialog(listener);
            dialog.show(fragmentManager, "sortOfflineAlbumsDialog");
        }
    }

    public void showSortOfflinePlaylistsDialog(FragmentManager fragmentManager, SortChangedListener listener) {
        if (fragmentManager.findFragmentByTag("sortOfflinePlaylistsDialog") == null) {
            SortOfflinePlaylistsDialog dialog = new SortOfflinePlaylistsDialog(listener);
            dialog.show(fragmentManager, "sortOfflinePlaylistsDialog");
        }
    }

}
