/*
 * Shows one page of the onboarding sequence as a full image, chosen by the page index given to
 * newInstance. The index travels through the fragment arguments, is read into mPosition in
 * onCreate, and is used in onViewCreated to pick the drawable that Picasso loads. Only the page at
 * index 5 reacts to taps: a tap stores a flag saying onboarding was shown and then opens the home
 * screen.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.util.SecurePreferences;
import com.squareup.picasso.Picasso;

public class OnboardingItemFragment extends Fragment {
    public static final String TAG = OnboardingItemFragment.class.getSimpleName();
    /**
     * The argument key is built from the class's simple name, so it does not clash with keys that
     * other fragments put in the same Bundle.
     */
    private static final String ARG_POSITION = TAG + "_position";

    private int mPosition;

    /**
     * Putting the index in the arguments Bundle instead of a field lets the framework hand it back
     * when it recreates the fragment.
     */
    public static OnboardingItemFragment newInstance(int position) {
        OnboardingItemFragment fragment = new OnboardingItemFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The index is read here, before any view exists, so that onViewCreated can use it.
        mPosition = getArgPosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_item, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        int imageResId = -1;

        // Index n selects onboarding_(n+1); for example, position 2 loads onboarding_3.
        switch (mPosition) {
            case 0:
                imageResId = R.drawable.onboarding_1;
                break;
            case 1:
                imageResId = R.drawable.onboarding_2;
                break;
            case 2:
                imageResId = R.drawable.onboarding_3;
                break;
            case 3:
                imageResId = R.drawable.onboarding_4;
                break;
            case 4:
                imageResId = R.drawable.onboarding_5;
                break;
            case 5:
                imageResId = R.drawable.onboarding_6;

                // A tap sets "onboarding_shown_key" to true before navigating home, so the stored
                // flag is written before the screen changes.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SecurePreferences.getInstance().putBoolean("onboarding_shown_key", true).apply();

                        NavigationFactory.getInstance().showHome(getActivity());
                    }
                });

                break;
        }

        // fit() waits until the view has been measured and scales the image to it, centerInside
        // keeps the whole image visible, and noFade shows it without the fade-in.
        Picasso.with(getActivity())
                .load(imageResId)
                .noFade()
                .centerInside()
                .fit()
                .into(imageView);
    }

    private int getArgPosition() {
        return getArguments().getInt(ARG_POSITION);
    }
}
