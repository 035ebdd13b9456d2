/*
 * Jackson deserializer that reads the current JSON value as a string and resolves it through
 * SiteName.get, so a name that matches no constant becomes UNKNOWN instead of failing.
 */
package com.sellenia.wamp.deserializer;

import com.sellenia.wamp.enums.SiteName;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class SiteNameDeserializer extends JsonDeserializer<SiteName> {
    @Override
    public SiteName deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String siteName = jp.getValueAsString();
        return SiteName.get(siteName);
    }
}
