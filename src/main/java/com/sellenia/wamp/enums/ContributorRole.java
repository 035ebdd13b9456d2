/*
 * Maps contributor role labels, given as plain strings, to enum constants that also carry an
 * Android string resource id for display. A static map keyed by each constant's label is filled
 * once when the class loads, so get resolves a label with one hash lookup.
 */
package com.sellenia.wamp.enums;

import com.sellenia.wamp.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContributorRole {

    COMPOSER("Composer", R.string.contributor_composer),
    LYRICIST("Lyricist", R.string.contributor_lyricist),
    PERFORMER("Performer", R.string.contributor_performer),
    FEATURING("Featuring", R.string.contributor_featuring),
    PRODUCER("Producer", R.string.contributor_producer),
    REMIXER("Remixer", R.string.contributor_remixer),
    ENSEMBLE_ORCHESTRA("Ensemble/Orchestra", R.string.contributor_ensemble_orchestra),
    CHOIR("Choir", R.string.contributor_choir),
    CONDUCTOR("Conductor", R.string.contributor_conductor),
    MIX_ENGINEER("Mixing Engineer", R.string.contributor_mix_engineer),
    MASTERING_ENGINEER("Mastering Engineer", R.string.contributor_mastering_engineer);

    private String role;
    private int stringResId;

    /**
     * Filled by the static block below; keys are the exact, case-sensitive labels such as "Mixing
     * Engineer", not the constant names.
     */
    private static final Map<String, ContributorRole> lookup = new HashMap<>();

    static{
        for(ContributorRole cr : EnumSet.allOf(ContributorRole.class)){
            lookup.put(cr.getRole(), cr);
        }
    }

    ContributorRole(String role, int stringResId) {
        this.role = role;
        this.stringResId = stringResId;
    }

    /**
     * Returns null for any label not in the table, including differently cased text or null input.
     */
    public static ContributorRole get(String role) {
        return lookup.get(role);
    }

    public String getRole() {
        return role;
    }

    public int getStringResId() {
        return stringResId;
    }
}
