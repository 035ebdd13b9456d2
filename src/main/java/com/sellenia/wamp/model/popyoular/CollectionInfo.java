/*
 * Serializable holder of a count and a float score, which getPopScore scales by ten and truncates
 * to an int.
 */
package com.sellenia.wamp.model.popyoular;

import java.io.Serializable;

public class CollectionInfo implements Serializable {
    private int count;
    private float formattedScore;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getFormattedScore() {
        return formattedScore;
    }

    public void setFormattedScore(float formattedScore) {
        this.formattedScore = formattedScore;
    }

    public int getPopScore() {
        // The cast truncates toward zero, so a score of 7.46 gives about 74.6 and then 74.
        return ((int) (formattedScore * 10));
    }
}
