/*
 * Drives adding a pending list of tracks to a playlist through two dialogs, and keeps their
 * listeners attached after the dialogs are recreated. The caller sets the tracks, title and
 * dialogs, then calls onResume with a FragmentManager so that dialogs still shown under their tags
 * are found and bound again; onPause drops the manager. The add dialog either reports a finished
 * add, which clears the pending tracks and passes the playlist to the observer, or asks for a new
 * playlist, which opens the create dialog. A playlist created there gets the pending tracks
 * asynchronously and reports back through the same add listener.
 */
package com.sellenia.wamp.helper;

import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.dialog.AddToPlaylistDialog;
import com.sellenia.wamp.fragment.dialog.CreateNewPlaylistDialog;
import com.sellenia.wamp.interfaces.AddToPlaylistListener;
import com.sellenia.wamp.interfaces.CreateNewPlaylistListener;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;

import java.util.List;

public class AddToPlaylistHelper {

    private AddToPlaylistDialog addToPlaylistDialog;
    /**
     * True only after setAddToPlaylistDialog has received a non-null dialog, and reset when an add
     * finishes; dialogs found by tag in onResume do not set it. It decides which branch runs when
     * creating a new playlist is cancelled.
     */
    private boolean addToPlaylistDialogPreviouslySet;
    private BaseObserver<Playlist> addToPlaylistObserver;
    private CreateNewPlaylistDialog createNewPlaylistDialog;
    private FragmentManager fragmentManager;
    private String title;
    private List<Track> tracks;

    private final AddToPlaylistListener addToPlaylistListener = new AddToPlaylistListener() {

        @Override
        public void onTracksAdded(boolean status, Playlist playlist) {
            // Pending tracks are dropped once an add completes, whatever its status; the observer
            // is told only when a playlist came back.
            tracks = null;
            addToPlaylistDialogPreviouslySet = false;
            if (playlist != null && addToPlaylistObserver != null) {
                addToPlaylistObserver.onNext(playlist);
            }
        }

        @Override
        public void onCreateNewPlaylist(String title) {
            setCreateNewPlaylistDialog(DialogFactory.getInstance().showCreateNewPlaylistDialog(fragmentManager, title));
        }
    };

    private final CreateNewPlaylistListener createNewPlaylistListener = new CreateNewPlaylistListener() {

        @Override
        public void onNewPlaylistCreated(Playlist playlist) {
            if (playlist != null) {
                // The result of this async add comes back to addToPlaylistListener.onTracksAdded,
                // which clears the pending state; a null playlist leaves the tracks pending.
                PlaylistFactory.getInstance().addTracksToPlaylistAsync(playlist, tracks, addToPlaylistListener);
            }
        }

        @Override
        public void onNewPlaylistCanceled() {
            // If the add dialog was handed in directly, the pending tracks and title go to
            // PlaylistFactory.addTracksToPlaylist; otherwise they are discarded.
            if (addToPlaylistDialogPreviouslySet) {
                PlaylistFactory.getInstance().addTracksToPlaylist(tracks, title);
            } else {
                tracks = null;
            }
        }
    };

    private void bindListeners() {
        if (addToPlaylistDialog != null) {
            addToPlaylistDialog.setListener(addToPlaylistListener);
        }

        if (createNewPlaylistDialog != null) {
            createNewPlaylistDialog.setListener(createNewPlaylistListener);
        }
    }

    private void findDialogs() {
        if (fragmentManager != null) {
            // Each cast requires the fragment under that tag to be of the matching dialog type.
            addToPlaylistDialog = (AddToPlaylistDialog) fragmentManager
                    .findFragmentByTag("addToPlaylistDialog");

            createNewPlaylistDialog = (CreateNewPlaylistDialog) fragmentManager
                    .findFragmentByTag("createNewPlaylistDialog");
        }
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public void setAddToPlaylistDialog(AddToPlaylistDialog addToPlaylistDialog) {
        // A null dialog is ignored, which leaves the previous dialog and the flag unchanged.
        if (addToPlaylistDialog != null) {
            this.addToPlaylistDialog = addToPlaylistDialog;
            this.addToPlaylistDialog.setListener(this.addToPlaylistListener);

            addToPlaylistDialogPreviouslySet = true;
        }
    }

    public void setAddToPlaylistObserver(BaseObserver<Playlist> addToPlaylistObserver) {
        this.addToPlaylistObserver = addToPlaylistObserver;
    }

    public void setCreateNewPlaylistDialog(CreateNewPlaylistDialog createNewPlaylistDialog) {
        if (createNewPlaylistDialog != null) {
            this.createNewPlaylistDialog = createNewPlaylistDialog;
            this.createNewPlaylistDialog.setListener(createNewPlaylistListener);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public void onPause() {
        fragmentManager = null;
    }

    public void onResume(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        // Dialogs must be looked up before binding, because bindListeners only touches the ones
        // that were found.
        findDialogs();
        bindListeners();
    }
}
