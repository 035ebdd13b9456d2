package com.sellenia.wamp.model;

import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * One promotion of the home screen. type names what it points to (TRACK, ALBUM, ARTIST, PLAYLIST,
 * VIDEO or EXTURL) and artifactId the item itself: a numeric id, a playlist uuid or a URL. Unknown
 * JSON properties are ignored. Serializable so it can be passed through a Bundle.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PromotionElement implements Serializable {

    // Bundle key
    public final static String KEY_PROMOTION_ELEMENT_LIST = "promotion_element_list";

    private String artifactId;
    private String header;
    private String imageId;
    private String subHeader;
    private String type;

    public String getArtifactId() {
        return artifactId;
    }

    public String getHeader() {
        return header;
    }

    public String getImageId() {
        return imageId;
    }

    public String getSubHeader() {
        return subHeader;
    }

    public String getType() {
        return type;
    }

    /**
     * The cast is unchecked, so a wrong element type only fails when an element is read. Returns
     * null when the bundle is null or holds no list.
     */
    @SuppressWarnings("unchecked")
    public static List<PromotionElement> listFromBundle(Bundle bundle) {
        return bundle == null ? null : (List<PromotionElement>) bundle.getSerializable(KEY_PROMOTION_ELEMENT_LIST);
    }

    public static void listToBundle(Bundle bundle, List<PromotionElement> promotionElements) {
        if (bundle != null && promotionElements != null) {
            // The list's runtime class must itself be Serializable, such as ArrayList. Otherwise
            // this cast throws.
            bundle.putSerializable(KEY_PROMOTION_ELEMENT_LIST, (Serializable) promotionElements);
        }
    }

    @Override
    public String toString() {
        return "PromotionElement: { "
                + "artifactId: [" + artifactId + "], "
                + "header: [" + header + "], "
                + "imageId: [" + imageId + "], "
                + "subHeader: [" + subHeader + "], "
                + "type: [" + type + "] }";
    }
}
