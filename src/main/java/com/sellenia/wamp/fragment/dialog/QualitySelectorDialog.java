package com.sellenia.wamp.fragment.dialog;

import android.content.DialogInterface;

import com.sellenia.wamp.R;

/**
 * Video quality picker. The items (quality names up to the video's highest quality) are set with
 * setItems before showing; a tap is passed on to the listener with the tapped index.
 */
public class QualitySelectorDialog extends SingleChoiceDialog
{
    public static final String TAG = QualitySelectorDialog.class.getSimpleName();

    private DialogInterface.OnClickListener listener;

    public QualitySelectorDialog(int checkedItem, DialogInterface.OnClickListener listener)
    {
        super(R.string.video_quality, checkedItem);
        this.listener = listener;
    }

    @SuppressWarnings("unused")
    public QualitySelectorDialog()
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (this.listener != null)
        {
            this.listener.onClick(dialog, which);
        }
    }
}
