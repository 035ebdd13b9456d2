// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.Tweet (Twitter Kit is not served
// from Maven Central): the fields of a status that the app reads, under their names in the
// Twitter REST API's JSON.
package com.twitter.sdk.android.core.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Tweet {

    @JsonProperty("id_str")
    public String idStr;

    @JsonProperty("text")
    public String text;

    @JsonProperty("created_at")
    public String createdAt;

    @JsonProperty("user")
    public User user;

    @JsonProperty("entities")
    public TweetEntities entities;
}
