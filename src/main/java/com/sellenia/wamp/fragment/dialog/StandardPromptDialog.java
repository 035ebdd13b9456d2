/*
 * Forwards the prompt's positive and negative clicks to a PromptDialogListener kept in the
 * inherited listener field. setListener and removeListener replace or clear that field while the
 * dialog exists, and with no listener both click overrides do nothing.
 */
package com.sellenia.wamp.fragment.dialog;

public class StandardPromptDialog extends PromptDialog
{
    public static final String TAG = "standardPromptDialog";

    /**
     * Passes the four texts to PromptDialog and stores the listener in the field it inherits.
     */
    public StandardPromptDialog(String title, String message, String positiveButtonText, String negativeButtonText,
                                PromptDialogListener listener)
    {
        super(title, message, positiveButtonText, negativeButtonText);
        this.listener = listener;
    }

    /**
     * Leaves the listener unset, so clicks are ignored until setListener is called.
     */
    public StandardPromptDialog()
    {
        super();
    }

    public void setListener(PromptDialogListener listener)
    {
        this.listener = listener;
    }

    public void removeListener()
    {
        listener = null;
    }

    @Override
    protected void positiveClick()
    {
        // The listener is null after removeListener or the no-argument constructor.
        if (listener != null)
        {
            listener.positiveClick();
        }
    }

    @Override
    protected void negativeClick()
    {
        if (listener != null)
        {
            listener.negativeClick();
        }
    }
}
