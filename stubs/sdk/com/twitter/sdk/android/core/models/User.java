// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.User (Twitter Kit is not served
// from Maven Central): the author fields of a status that the app reads.
package com.twitter.sdk.android.core.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class User {

    @JsonProperty("screen_name")
    public String screenName;

    @JsonProperty("profile_image_url")
    public String profileImageUrl;
}
