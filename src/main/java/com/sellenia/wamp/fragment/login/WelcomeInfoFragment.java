/*
 * Shows one welcome info page made of an icon glyph, a title and a body text. newInstance packs
 * the glyph and two string resource ids into the arguments, and onCreate unpacks them into fields.
 * onActivityCreated then binds the views in initView and fills them in setContent.
 */
package com.sellenia.wamp.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.widgets.FontTextView;

public class WelcomeInfoFragment extends BaseFragment {
    private static final String ARG_ICON_CHAR = "iconChar";
    private static final String ARG_TITLE_RES_ID = "titleResId";
    private static final String ARG_TEXT_RES_ID = "textResId";

    private FontTextView mIcon;
    private TextView mTitle;
    private TextView mText;
    private boolean mIsViewInited;
    private char mIconChar;
    private int mTitleResId;
    private int mTextResId;

    public static WelcomeInfoFragment newInstance(int titleResId, int textResId) {
        // A page with no icon uses a space character as its glyph.
        return newInstance(' ', titleResId, textResId);
    }

    public static WelcomeInfoFragment newInstance(char iconChar, int titleResId, int textResId) {
        WelcomeInfoFragment fragment = new WelcomeInfoFragment();
        Bundle args = new Bundle();
        args.putChar(ARG_ICON_CHAR, iconChar);
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        args.putInt(ARG_TEXT_RES_ID, textResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their zero defaults, the null character and resource
        // id 0.
        if (getArguments() != null) {
            mIconChar = getArguments().getChar(ARG_ICON_CHAR);
            mTitleResId = getArguments().getInt(ARG_TITLE_RES_ID);
            mTextResId = getArguments().getInt(ARG_TEXT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_info, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run before setContent, which checks mIsViewInited.
        initView();
        setContent();
    }

    @SuppressWarnings("ConstantConditions")
    private void initView() {
        mIcon = (FontTextView) getView().findViewById(R.id.icon);
        mTitle = (TextView) getView().findViewById(R.id.title);
        mText = (TextView) getView().findViewById(R.id.text);

        mIsViewInited = true;
    }

    private void setContent() {
        if (mIsViewInited && isAdded()) {
            // The icon view is optional in the layout; the title and text views are not
            // null-checked.
            if (mIcon != null) {
                mIcon.setText(mIconChar);
            }
            // Both ids are string resource ids and are resolved by setText when the views are
            // filled.
            mTitle.setText(mTitleResId);
            mText.setText(mTextResId);
        }
    }
}
