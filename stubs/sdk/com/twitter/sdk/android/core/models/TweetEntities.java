// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.TweetEntities (Twitter Kit is not
// served from Maven Central): the entities of a status; the app reads only its media.
package com.twitter.sdk.android.core.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TweetEntities {

    @JsonProperty("media")
    public List<MediaEntity> media;
}
