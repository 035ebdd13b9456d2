package com.sellenia.wamp.model.popyoular;

import java.io.Serializable;

/**
 * The id a partner gives the subject of a review feed entry.
 */
public class Mapping implements Serializable {

    private String partner;
    private int id;

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
