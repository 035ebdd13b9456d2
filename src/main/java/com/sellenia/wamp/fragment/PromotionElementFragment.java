/*
 * Shows one promotion element as artwork, a header and a sub-header, and on a tap opens it through
 * the navigation factory and records analytics attributes. newInstance packs the element, its
 * image width and its position into the arguments, and onCreate reads them back. onCreateView
 * inflates the layout and injects the views, then onActivityCreated fills those views from the
 * element. The position is used only for analytics.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.PromotionElement;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ImageUtils;

public class PromotionElementFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back by onCreate; both sides must use the same
     * key.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_PROMOTION_ELEMENT = "promotionElement";
    private static final String ARG_WIDTH = "width";
	
	public final static String TAG = PromotionElementFragment.class.getSimpleName();
	
    @InjectView(R.id.artwork)
    ImageView mArtwork;
    @InjectView(R.id.header)
    TextView mHeader;
    @InjectView(R.id.subHeader)
    TextView mSubHeader;

    private int mWidth;
    private int mPosition;
    private PromotionElement mPromotionElement;

    /**
     * Values travel through the arguments Bundle, which the framework keeps when it re-creates the
     * fragment, so the element goes in as a Serializable.
     */
    public static PromotionElementFragment newInstance(PromotionElement promotionElement, int width, int position) {
        PromotionElementFragment fragment = new PromotionElementFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROMOTION_ELEMENT, promotionElement);
        args.putInt(ARG_WIDTH, width);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    public static void showInstance(FragmentManager fragmentManager, PromotionElement promotionElement,
    		int width, int position, int containerViewId) {
		// A fragment already registered under TAG is kept as it is: no new one is made, and the
		// given element, width and position are ignored.
		PromotionElementFragment promotionElementFragment = 
				(PromotionElementFragment) fragmentManager.findFragmentByTag(TAG);	
		
		if (promotionElementFragment == null) {            
        	promotionElementFragment = PromotionElementFragment.newInstance(promotionElement, width, position);
			fragmentManager.beginTransaction()
            	.replace(containerViewId, promotionElementFragment, TAG)
            	.commit();
		}    	
    }	

    public PromotionElementFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the element stays null, and width and position stay 0.
        if (getArguments() != null) {
            mPromotionElement = (PromotionElement) getArguments().getSerializable(ARG_PROMOTION_ELEMENT);
            mWidth = getArguments().getInt(ARG_WIDTH);
            mPosition = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotion_element, container, false);
        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs here because the views are only injected in onCreateView, which comes before
        // this callback.
        setContent();
    }

    private void setContent() {
        ImageUtils.loadPromotionElementImage(mPromotionElement, mWidth).fit().into(mArtwork);
        mHeader.setText(mPromotionElement.getHeader());
        mSubHeader.setText(mPromotionElement.getSubHeader());
    }

    @OnClick(R.id.container)
    protected void containerClicked() {
        // A tap with no element does nothing: there is no navigation and no analytics.
        if (mPromotionElement != null) {
            NavigationFactory.getInstance().showPromotionElement(mPromotionElement, getActivity());
            addLocalyticsEventAttributes();
        }
    }

    private void addLocalyticsEventAttributes() {
        // Types not listed in the switch are reported as "N/A".
        String promoType = "N/A";

        // Maps the element's type code to the label sent to analytics; for example "EXTURL"
        // becomes "URL".
        switch (mPromotionElement.getType()) {
            case "TRACK":
                promoType = "Track";
                break;
            case "ALBUM":
                promoType = "Album";
                break;
            case "EXTURL":
                promoType = "URL";
                break;
            case "VIDEO":
                promoType = "Video";
                break;
            case "ARTIST":
                promoType = "Artist";
                break;
            case "PLAYLIST":
                promoType = "Playlist";
                break;
        }

        LocalyticsService.getInstance().addEventAttribute("Promotions", "Click", "Yes");
        // The stored position is zero-based and reported one-based, so the first element, position
        // 0, is sent as 1.
        LocalyticsService.getInstance().addEventAttribute("Promotions", "Position Clicked", mPosition + 1);
        LocalyticsService.getInstance().addEventAttribute("Promotions", "Promo ID", mPromotionElement.getArtifactId());
        LocalyticsService.getInstance().addEventAttribute("Promotions", "Promo Name", mPromotionElement.getHeader());
        LocalyticsService.getInstance().addEventAttribute("Promotions", "Promo Type", promoType);
    }
}
