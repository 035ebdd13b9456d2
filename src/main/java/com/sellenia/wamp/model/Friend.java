/*
 * Read-only friendship record from JSON: the other user, when the friendship was made and a type
 * string; unknown JSON keys are ignored.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Friend implements Serializable
{
    /**
     * Known values for type; the field itself is not checked against them.
     */
    public static final String TYPE_WIMP = "WIMP";
    public static final String TYPE_FACEBOOK = "FACEBOOK";

    private Date madeFriendDate;
    private User user;
    private String type;

    public User getUser()
    {
        return user;
    }

    public Date getMadeFriendDate()
    {
        return madeFriendDate;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return "Friend: { " +
                "user: (" + user + "), " +
                "madeFriendDate: [" + madeFriendDate + "], " +
                "type: [" + type + "] }";
    }
}
