/*
 * Shows a header row with an icon character in an icon-font view and a title beneath it.
 * showInstance places at most one header in each container view, because it tags the fragment with
 * TAG plus the container id. Repeated calls, such as those made from GenreFragment.onResume,
 * therefore neither stack headers nor change the first header's text. Values travel through the
 * arguments, are read in onCreate, and are applied after the views exist.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.FontTextView;

public class HeaderFragment extends BaseFragment {
    public static final String TAG = HeaderFragment.class.getSimpleName();
    private static final String ARG_ICON_CHAR = "iconChar";
    private static final String ARG_TITLE = "title";
    private char mIconChar;
    private String mTitle;
    private FontTextView mIconFontTextView;
    private TextView mTitleTextView;

    public static HeaderFragment newInstance(char iconChar, String title) {
        HeaderFragment instance = new HeaderFragment();

        Bundle args = new Bundle();
        args.putChar(ARG_ICON_CHAR, iconChar);
        args.putString(ARG_TITLE, title);
        instance.setArguments(args);

        return instance;
    }

    public static void showInstance(FragmentManager fragmentManager, char iconChar, String title, int containerViewId) {
        // For example, container id 42 gives the tag "HeaderFragment42".
        String tag = TAG + containerViewId;
        HeaderFragment instance = (HeaderFragment) fragmentManager.findFragmentByTag(tag);
        // An existing header is left untouched, so a different title passed later is ignored.
        if (instance == null) {
            instance = newInstance(iconChar, title);
            fragmentManager.beginTransaction().replace(containerViewId, instance, tag).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments, the icon stays '\0' and the title stays null.
            mIconChar = getArguments().getChar(ARG_ICON_CHAR);
            mTitle = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_header, container, false);
        mIconFontTextView = (FontTextView) view.findViewById(R.id.icon);
        mTitleTextView = (TextView) view.findViewById(R.id.title);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has found both views and after onCreate has read the arguments.
        setContent();
    }

    private void setContent() {
        mIconFontTextView.setText(mIconChar);
        mTitleTextView.setText(mTitle);
    }
}
