package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.FontTextView;

/**
 * Face of a header button: an icon character and a text, one per container view. The container
 * itself takes the clicks; this view only shows what the button does.
 */
public class ButtonFragment extends BaseFragment {
    public static final String TAG = ButtonFragment.class.getSimpleName();
    private static final String ARG_ICON_CHAR = "iconChar";
    private static final String ARG_TEXT = "text";
    private char mIconChar;
    private String mText;
    private FontTextView mIconFontTextView;
    private TextView mTextView;

    public static ButtonFragment newInstance(char iconChar, String text) {
        ButtonFragment instance = new ButtonFragment();

        Bundle args = new Bundle();
        args.putChar(ARG_ICON_CHAR, iconChar);
        args.putString(ARG_TEXT, text);
        instance.setArguments(args);

        return instance;
    }

    public static ButtonFragment showInstance(FragmentManager fragmentManager, char iconChar, String text, int containerViewId) {
        // The tag includes the container id so that several buttons can share one FragmentManager.
        String tag = TAG + containerViewId;
        ButtonFragment instance = (ButtonFragment) fragmentManager.findFragmentByTag(tag);
        // A button already under this tag is left unchanged.
        if (instance == null) {
            instance = newInstance(iconChar, text);
            fragmentManager.beginTransaction().replace(containerViewId, instance, tag).commit();
        }

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mIconChar = getArguments().getChar(ARG_ICON_CHAR);
            mText = getArguments().getString(ARG_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_button, container, false);
        mIconFontTextView = (FontTextView) view.findViewById(R.id.icon);
        mTextView = (TextView) view.findViewById(R.id.text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContent();
    }

    private void setContent() {
        mIconFontTextView.setText(mIconChar);
        mTextView.setText(mText);
    }
}
