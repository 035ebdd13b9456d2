/*
 * Base for dialogs that show a list of strings with one entry preselected and forward a tap to the
 * subclass's onClick with the tapped index. The constructors or setters fill the title, items and
 * preselected index before the dialog is shown; onCreateDialog builds a MaterialDialog from them
 * and retains the instance so these values persist across configuration changes. Subclasses have
 * to implement onClick from DialogInterface.OnClickListener, because this class declares the
 * interface without defining the method.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;
import com.sellenia.wamp.util.StringUtils;

public abstract class SingleChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    private int titleResId;
    private int checkedItem;
    private String[] items;

    /**
     * Loads the items from a string-array resource through StringUtils, after the other
     * constructor sets title and checked index.
     */
    public SingleChoiceDialog(int titleResId, int itemsId, int checkedItem)
    {
        this(titleResId, checkedItem);
        this.items = StringUtils.getStringArray(itemsId);
    }

    /**
     * Leaves items null; supply them with setItems before the dialog is created.
     */
    public SingleChoiceDialog(int titleResId, int checkedItem)
    {
        this.titleResId = titleResId;
        this.checkedItem = checkedItem;
    }

    /**
     * Leaves the title id at 0, so no title is shown, and leaves the items null.
     */
    public SingleChoiceDialog()
    {
    }

    public void setCheckedItem(int checkedItem)
    {
        this.checkedItem = checkedItem;
    }

    public void setItems(String[] items)
    {
        this.items = items;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Retaining the instance keeps title, items and checked index across configuration
        // changes.
        setRetainInstance(true);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        builder.keyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Returning true consumes the search and menu keys; other keys, such as back, keep
                // their default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });

        // A title id of 0, the default from the no-argument constructor, shows no title.
        if (this.titleResId > 0)
        {
            builder.title(this.titleResId);
        }

        builder.items(this.items);
        // checkedItem is the index marked when the list opens, for example 0 for the first item.
        builder.itemsCallbackSingleChoice(this.checkedItem, new MaterialDialog.ListCallbackSingleChoice()
        {
            @Override
            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence)
            {
                // Passes the MaterialDialog as the DialogInterface and the tapped index as which.
                SingleChoiceDialog.this.onClick(materialDialog, i);
                return false;
            }
        });
        builder.negativeText(R.string.cancel);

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
}
