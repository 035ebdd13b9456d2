/*
 * Shows a cancellable list of Client entries and reports the one the user taps. The creator passes
 * the clients and a listener through the constructor. onCreateDialog copies the clients into a
 * ClientArrayAdapter, and the selection callback looks the tapped row up in that adapter, hands it
 * to the listener and closes the dialog. The instance is retained, so the fields the constructor
 * set outlive configuration changes, and setListener and removeListener let the host swap or drop
 * the listener in the meantime.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.ClientArrayAdapter;
import com.sellenia.wamp.model.Client;
import com.sellenia.wamp.model.OfflineAlbum;
import com.sellenia.wamp.model.OfflinePlaylist;

import java.util.List;

public class RestoreOfflineContentDialog extends DialogFragment
{
    public static final String TAG = "restoreOfflineContentDialog";

    private Context context;
    private List<Client> clients;
    private RestoreOfflineContentListener listener;

    /**
     * Supplies the clients to list and the listener that receives the choice; the context given
     * here is replaced by the hosting activity once the dialog is built.
     */
    public RestoreOfflineContentDialog(Context context, List<Client> clients, RestoreOfflineContentListener listener)
    {
        this.context = context;
        this.clients = clients;
        this.listener = listener;
    }

    /**
     * With this constructor clients and listener stay null, so the list is empty and a tap only
     * dismisses until setListener is called.
     */
    public RestoreOfflineContentDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Retaining the instance keeps clients and listener across configuration changes, which
        // the no-argument constructor could not bring back.
        setRetainInstance(true);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        builder.keyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Returning true consumes the search and menu keys so they do not reach the
                // activity behind the dialog; other keys, such as back, keep their default
                // handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });

        builder.title(R.string.restore_offline_content);
        builder.negativeText(R.string.cancel);

        context = getActivity();
        final ClientArrayAdapter clientAdapter = new ClientArrayAdapter(context);
        // A null list leaves the adapter empty rather than failing.
        if (clients != null)
        {
            clientAdapter.add(clients);
        }

        builder.adapter(clientAdapter, new MaterialDialog.ListCallback()
        {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence)
            {
                // The index i refers to the adapter the builder was given, so it maps straight to
                // that adapter's item.
                Client client = clientAdapter.getItem(i);

                // The listener may have been cleared by removeListener; the dialog then just
                // closes.
                if (listener != null)
                {
                    listener.onClientSelected(client);
                }
                dismiss();
            }
        });

        return builder.show();
    }

    @Override
    public void onDestroyView()
    {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Callbacks for the host; this class itself calls only onClientSelected, from the list
     * selection.
     */
    public interface RestoreOfflineContentListener
    {
        void onClientSelected(Client client);
        void onNotAuthorized();
        void onNotAllowedOn3G();
        void onOfflineContentRetrieved(List<OfflineAlbum> offlineAlbum, List<OfflinePlaylist> offlinePlaylist);
    }

    public void setListener(RestoreOfflineContentListener listener)
    {
        this.listener = listener;
    }

    /**
     * After this a selection still dismisses the dialog but reports nothing.
     */
    public void removeListener()
    {
        listener = null;
    }
}
