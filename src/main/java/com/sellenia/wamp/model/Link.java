/*
 * Link to an external site as read from JSON: a site name and a URL.
 */
package com.sellenia.wamp.model;

import com.sellenia.wamp.deserializer.SiteNameDeserializer;
import com.sellenia.wamp.enums.SiteName;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Link
{
    /**
     * The site name is turned into a SiteName by SiteNameDeserializer rather than by the default
     * enum mapping.
     */
    @JsonDeserialize(using = SiteNameDeserializer.class)
    protected SiteName siteName;
    protected String url;

    public SiteName getSiteName()
    {
        return siteName;
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    public String toString()
    {
        return "Link: { " +
                "siteName: (" + siteName + "), " +
                "url: [" + url + "] }";
    }
}
