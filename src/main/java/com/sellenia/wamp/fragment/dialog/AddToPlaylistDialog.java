/*
 * Lets the user pick a playlist to add a set of tracks to, or ask for a new playlist instead.
 * newInstance packs the playlists, tracks and title into the arguments, onCreate unpacks them, and
 * onCreateDialog builds a list dialog whose rows are those playlists. Choosing a row starts the
 * asynchronous add with the registered listener and dismisses the dialog, while the positive
 * button passes the title to the listener's onCreateNewPlaylist. The listener comes only from
 * setListener and is not part of the arguments.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.PlaylistArrayAdapter;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.interfaces.AddToPlaylistListener;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;

import java.util.List;

public class AddToPlaylistDialog extends DialogFragment {
    private final static String ARG_TITLE = "title";
    public final static String TAG = "addToPlaylistDialog";
    private AddToPlaylistListener listener;
    private List<Playlist> playlists;
    private List<Track> tracks;
    /**
     * Passed on unchanged to onCreateNewPlaylist.
     */
    private String title;

    public static AddToPlaylistDialog newInstance(List<Playlist> playlistList, List<Track> tracks, String title) {
        AddToPlaylistDialog fragment = new AddToPlaylistDialog();

        Bundle args = new Bundle();
        Playlist.listToBundle(args, playlistList);
        Track.listToBundle(args, tracks);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(AddToPlaylistListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the playlists, tracks and title fields stay null.
        if (getArguments() != null) {
            playlists = Playlist.listFromBundle(getArguments());
            tracks = Track.listFromBundle(getArguments());
            title = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // Returning true for the search and menu keys consumes them so the dialog ignores them;
        // every other key is left to default handling.
        builder.keyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;
            }
        });

        builder.title(R.string.add_to_playlist);
        builder.positiveText(R.string.create_new_playlist);
        builder.negativeText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // The null check covers a dialog that is shown without setListener being called.
                if (listener != null) {
                    listener.onCreateNewPlaylist(title);
                }
            }
        });

        final PlaylistArrayAdapter<Playlist> playlistArrayAdapter = new PlaylistArrayAdapter<Playlist>(getActivity(),
                R.layout.playlist_list_item);
        playlistArrayAdapter.add(playlists);
        builder.adapter(playlistArrayAdapter, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                // i is the row position in the adapter, so it picks the playlist shown in the
                // tapped row.
                Playlist p = playlistArrayAdapter.getItem(i);
                // The add runs asynchronously and reports to the listener, so the dialog can be
                // dismissed at once without waiting for it.
                PlaylistFactory.getInstance().addTracksToPlaylistAsync(p, tracks, listener);
                dismiss();
            }
        });

        // show() both builds and displays the dialog, and the same object is returned as this
        // fragment's dialog.
        return builder.show();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared, so tearing down the view sends
        // no dismiss message for a dialog that is being kept.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
