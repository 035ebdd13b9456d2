// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.MediaEntity (Twitter Kit is not
// served from Maven Central): a media item of a status and where its link stands in the text.
package com.twitter.sdk.android.core.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MediaEntity {

    @JsonProperty("type")
    public String type;

    @JsonProperty("media_url")
    public String mediaUrl;

    /**
     * Start and end index of the media link in the status text.
     */
    @JsonProperty("indices")
    public List<Integer> indices;
}
