/*
 * Holds a contributor's name and role, with the role converted from its JSON string form by
 * ContributorRole.get.
 */
package com.sellenia.wamp.model;

import com.sellenia.wamp.enums.ContributorRole;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Contributor implements Serializable {

    private String name;
    private ContributorRole role;

    public String getName() {
        return name;
    }

    public ContributorRole getRole() {
        return role;
    }

    /**
     * Jackson calls this for the "role" key, so the enum conversion happens once, during
     * deserialization.
     */
    @JsonProperty("role")
    private void setRole(String roleAsString) {
        this.role = ContributorRole.get(roleAsString);
    }
}
