package com.sellenia.wamp.model;

import android.content.Context;
import android.os.Bundle;

import com.sellenia.wamp.util.SecurePreferences;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * A user profile from JSON (the logged-in user or a friend). Unknown JSON properties are ignored.
 * Serializable so it can be passed through a Bundle or an Intent.
 *
 * The logged-in user is also kept in SecurePreferences under the KEY_ constants. The update*
 * methods change this object and store it there, for the logged-in user whose change the server
 * has accepted; the set* methods only change this object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    // Bundle key
    public static final String KEY_USER = "user";

    /**
     * Preference keys read and written by loadFromPreferences and writeToPreferences. Renaming one
     * makes the stored value unreachable.
     */
    public static final String KEY_ID = "user_id";
    public static final String KEY_USERNAME = "user_username";
    public static final String KEY_FIRST_NAME = "user_first_name";
    public static final String KEY_LAST_NAME = "user_last_name";
    public static final String KEY_EMAIL = "user_email";
    public static final String KEY_PICTURE = "user_picture";
    public static final String KEY_FACEBOOK_UID = "user_facebook_uid";
    public static final String KEY_NEWSLETTER = "user_newsletter";
    public static final String KEY_GENDER = "user_gender";
    public static final String KEY_DATE_OF_BIRTH = "user_date_of_birth";

    private long id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private String picture;
    private long facebookUid;
    private boolean newsletter;
    /**
     * "m" or "f" as the app sends it; readers only look at the first letter.
     */
    private String gender;
    private Date dateOfBirth;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The image id of the profile picture.
     */
    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * 0 when no Facebook account is linked.
     */
    public long getFacebookUid() {
        return facebookUid;
    }

    public void setFacebookUid(long facebookUid) {
        this.facebookUid = facebookUid;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * The first and last name joined by a space, or just the one that is set. With neither, the
     * username. The context is not needed for this and may be null.
     */
    public String getDisplayName(Context context) {
        boolean hasFirstName = firstName != null && !firstName.equals("");
        boolean hasLastName = lastName != null && !lastName.equals("");

        if (hasFirstName && hasLastName) {
            return firstName + " " + lastName;
        } else if (hasFirstName) {
            return firstName;
        } else if (hasLastName) {
            return lastName;
        } else {
            return username;
        }
    }

    /**
     * Applies the profile fields the user edited and stores the user.
     */
    public void updateUser(String firstName, String lastName, String email, boolean newsletter, String gender, Date dateOfBirth) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.newsletter = newsletter;
        this.gender = gender;
        this.dateOfBirth = dateOfBirth;

        writeToPreferences(this);
    }

    public void updatePicture(String picture) {
        this.picture = picture;

        writeToPreferences(this);
    }

    /**
     * 0 unlinks the Facebook account.
     */
    public void updateFacebookUid(long facebookUid) {
        this.facebookUid = facebookUid;

        writeToPreferences(this);
    }

    /**
     * Returns null when the bundle is null or holds no user.
     */
    public static User fromBundle(Bundle bundle) {
        return bundle == null ? null : (User) bundle.getSerializable(KEY_USER);
    }

    /**
     * If the bundle or user is null, nothing is written.
     */
    public static void toBundle(Bundle bundle, User user) {
        if (bundle != null && user != null) {
            bundle.putSerializable(KEY_USER, user);
        }
    }

    /**
     * Keys that were never written come back as 0, null and false, so this never returns null. A
     * stored date that does not parse leaves dateOfBirth null.
     */
    public static User loadFromPreferences() {
        SecurePreferences prefs = SecurePreferences.getInstance();

        User user = new User();
        user.id = prefs.getLong(KEY_ID, 0);
        user.username = prefs.getString(KEY_USERNAME, null);
        user.firstName = prefs.getString(KEY_FIRST_NAME, null);
        user.lastName = prefs.getString(KEY_LAST_NAME, null);
        user.email = prefs.getString(KEY_EMAIL, null);
        user.picture = prefs.getString(KEY_PICTURE, null);
        user.facebookUid = prefs.getLong(KEY_FACEBOOK_UID, 0);
        user.newsletter = prefs.getBoolean(KEY_NEWSLETTER, false);
        user.gender = prefs.getString(KEY_GENDER, null);

        try {
            String dateOfBirthString = prefs.getString(KEY_DATE_OF_BIRTH, null);
            if (dateOfBirthString != null) {
                user.dateOfBirth = ISO8601Utils.parse(dateOfBirthString, new ParsePosition(0));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * The user must not be null. All values go out in one apply(). The date is stored as ISO-8601
     * text, and a null date removes the stored one.
     */
    public static void writeToPreferences(User user) {
        SecurePreferences prefs = SecurePreferences.getInstance();

        prefs.putLong(KEY_ID, user.getId());
        prefs.putString(KEY_USERNAME, user.getUsername());
        prefs.putString(KEY_FIRST_NAME, user.getFirstName());
        prefs.putString(KEY_LAST_NAME, user.getLastName());
        prefs.putString(KEY_EMAIL, user.getEmail());
        prefs.putString(KEY_PICTURE, user.getPicture());
        prefs.putLong(KEY_FACEBOOK_UID, user.getFacebookUid());
        prefs.putBoolean(KEY_NEWSLETTER, user.isNewsletter());
        prefs.putString(KEY_GENDER, user.getGender());

        if (user.getDateOfBirth() != null) {
            prefs.putString(KEY_DATE_OF_BIRTH, ISO8601Utils.format(user.getDateOfBirth()));
        } else {
            prefs.remove(KEY_DATE_OF_BIRTH);
        }

        prefs.apply();
    }

    /**
     * Removes every stored user value, for example when another user logs in.
     */
    public static void clearPreferences() {
        SecurePreferences.getInstance()
                .remove(KEY_ID)
                .remove(KEY_USERNAME)
                .remove(KEY_FIRST_NAME)
                .remove(KEY_LAST_NAME)
                .remove(KEY_EMAIL)
                .remove(KEY_PICTURE)
                .remove(KEY_FACEBOOK_UID)
                .remove(KEY_NEWSLETTER)
                .remove(KEY_GENDER)
                .remove(KEY_DATE_OF_BIRTH)
                .apply();
    }

    @Override
    public String toString() {
        return "User: { "
                + "id: [" + id + "], "
                + "username: [" + username + "], "
                + "firstName: [" + firstName + "], "
                + "lastName: [" + lastName + "], "
                + "email: [" + email + "], "
                + "picture: [" + picture + "], "
                + "facebookUid: [" + facebookUid + "], "
                + "newsletter: [" + newsletter + "], "
                + "gender: [" + gender + "], "
                + "dateOfBirth: [" + dateOfBirth + "] }";
    }
}
