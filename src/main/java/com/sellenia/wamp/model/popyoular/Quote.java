package com.sellenia.wamp.model.popyoular;

import java.io.Serializable;

/**
 * A quote from a review. Serializable because a Serializable Review holds a list of them.
 */
public class Quote implements Serializable {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
