package com.sellenia.wamp.fragment.upgrade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseFragment;

/**
 * Page shown to basic subscribers in place of a premium page (Popyoular reviews, download queue).
 * It tells that the page needs an upgrade and offers the subscription offerings.
 */
public class UpgradeOverlayFragment extends BaseFragment {
    public static final String TAG = UpgradeOverlayFragment.class.getSimpleName();

    private View mUpgradeButton;

    public static UpgradeOverlayFragment newInstance() {
        return new UpgradeOverlayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upgrade_overlay, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mUpgradeButton = getView().findViewById(R.id.upgradeButton);
        mUpgradeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mUpgradeButton)) {
            UpgradeFullscreenDialog.showOfferings(getActivity());
        } else {
            super.onClick(v);
        }
    }
}
