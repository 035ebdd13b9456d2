/*
 * Builds a share menu of every installed app that handles a plain-text ACTION_SEND and launches
 * the chosen one with text prepared for it. Subclasses supply the content through four hooks:
 * default text, link, Twitter text and the analytics event. onCreateDialog calls getShareItems,
 * which queries the package manager, builds a ShareItem with its own targeted intent for each
 * result, and gives each a position used for sorting. Tapping a row starts that item's intent
 * through context, tags the event with the app's name and dismisses. A null context makes the
 * dialog close at once.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.ShareItemArrayAdapter;
import com.sellenia.wamp.comparator.ShareItemPositionComparator;
import com.sellenia.wamp.model.ShareItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ShareDialog extends DialogFragment
{
    /**
     * Used for every package query and to start the chosen intent, so it must stay set while the
     * dialog is shown.
     */
    protected final Context context;

    /**
     * context is used for package queries and to start the chosen app's activity. It is null in a
     * dialog the system rebuilds.
     */
    public ShareDialog(Context context)
    {
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Rebuilt by the system after the process was killed, the dialog has lost what it shares
        // and closes.
        if (context == null)
        {
            dismissAllowingStateLoss();
            // The base dialog is returned only because one must be; the dismissal above removes
            // it.
            return super.onCreateDialog(savedInstanceState);
        }

        // Retaining keeps context and the subclass's content across configuration changes.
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

        builder.title(R.string.share);
        builder.negativeText(R.string.cancel);

        final List<ShareItem> shareItems = getShareItems();
        // Ordering uses the positions from 0 to 4 that getShareItems set on each item.
        Collections.sort(shareItems, new ShareItemPositionComparator(false));

        final ShareItemArrayAdapter shareItemsArrayAdapter = new ShareItemArrayAdapter(getActivity());
        shareItemsArrayAdapter.add(shareItems);

        builder.adapter(shareItemsArrayAdapter, new MaterialDialog.ListCallback()
        {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence)
            {
                // i indexes the sorted adapter, so the item matches the row that was tapped.
                ShareItem shareItem = shareItemsArrayAdapter.getItem(i);

                // share
                context.startActivity(shareItem.getIntent());
                // The app label serves as the share method; it is unset when the package lookup
                // below failed.
                tagLocalyticsEvent(shareItem.getAppName());

                dismiss();
            }
        });

        return builder.show();
    }

    private List<ShareItem> getShareItems()
    {
        List<ShareItem> shareItems = new ArrayList<>();

        // share intent
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");

        // build share items
        for (ResolveInfo resInfo : context.getPackageManager().queryIntentActivities(intent, 0))
        {
            ShareItem shareItem = new ShareItem();

            String packageName = resInfo.activityInfo.packageName;

            // app name and icon
            try
            {
                // If the package cannot be found, the item keeps no icon or name but is still
                // added.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                shareItem.setAppIcon(context.getPackageManager().getApplicationIcon(info));
                shareItem.setAppName((String) context.getPackageManager().getApplicationLabel(info));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // subject and body stay null unless a branch sets them, and only non-null values
            // become extras; branches test package-name prefixes in order, so the first match
            // wins.
            String subject = null;
            String body = null;

            // customize text for known social networks
            if (packageName.startsWith("com.facebook.katana"))
            {
                // The Facebook package gets only the link as text, with no subject.
                body = getShareLink();
                shareItem.setPosition(0);
            }
            else if (packageName.startsWith("com.twitter.android"))
            {
                // Twitter gets the subclass's Twitter text, which in every subclass here already
                // contains the link.
                body = getTwitterShareText();
                shareItem.setPosition(1);
            }
            else if (packageName.startsWith("com.google.android.apps.plus"))
            {
                // The Google Plus package, like Facebook, gets only the link.
                body = getShareLink();
                shareItem.setPosition(2);
            }
            else if (packageName.startsWith("com.google.android.gm"))
            {
                subject = getDefaultShareText();
                // Gmail gets the default text as subject and text plus link as body; text "X" and
                // link "L" give the body "X L".
                body = getDefaultShareText() + " " + getShareLink();
                shareItem.setPosition(3);
            }
            else if (packageName.startsWith("com.whatsapp"))
            {
                body = getDefaultShareText() + " " + getShareLink();
                // WhatsApp shares position 4 with all other apps but gets no subject.
                shareItem.setPosition(4);
            }
            // all other apps
            else
            {
                subject = getDefaultShareText();
                body = getDefaultShareText() + " " + getShareLink();
                shareItem.setPosition(4);
            }

            // generate final intent
            Intent finalIntent = new Intent(intent).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            if (subject != null)
            {
                finalIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (body != null)
            {
                finalIntent.putExtra(Intent.EXTRA_TEXT, body);
            }

            shareItem.setIntent(finalIntent);
            shareItems.add(shareItem);
        }

        return shareItems;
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
     * Message without the link; used as subject and, followed by a space and the link, as body.
     */
    protected abstract String getDefaultShareText();

    /**
     * Link appended to messages and sent on its own to Facebook and Google Plus.
     */
    protected abstract String getShareLink();

    /**
     * Complete Twitter message; it is sent on its own, so it has to carry the link itself.
     */
    protected abstract String getTwitterShareText();

    /**
     * Called after the chosen app's activity is started, with that app's label as shareMethod.
     */
    protected abstract void tagLocalyticsEvent(String shareMethod);
}
