// Stand-in for Google Play services' Person (the signed-in Google user), filled from the google.*
// keys of account.properties.
package com.google.android.gms.plus.model.people;

import java.util.Properties;

/**
 * Answers each getter from the given account properties; getName() and getImage() always return an
 * object, null inside for absent keys, and no hasName()-style checks exist.
 */
public class Person {

    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    public static final class Name {
        private final String _given;
        private final String _family;

        Name(String given, String family) {
            _given = given;
            _family = family;
        }

        public String getGivenName() {
            return _given;
        }

        public String getFamilyName() {
            return _family;
        }
    }

    public static final class Image {
        private final String _url;

        Image(String url) {
            _url = url;
        }

        public String getUrl() {
            return _url;
        }
    }

    private final Properties _account;

    /** Stand-in only: made by Plus.PeopleApi from the account settings. */
    public Person(Properties account) {
        _account = account;
    }

    public String getDisplayName() {
        return _account.getProperty("google.name");
    }

    public Name getName() {
        return new Name(_account.getProperty("google.first_name"), _account.getProperty("google.last_name"));
    }

    public int getGender() {
        String g = _account.getProperty("google.gender", "");
        return g.equals("male") ? Gender.MALE : g.equals("female") ? Gender.FEMALE : Gender.OTHER;
    }

    public Image getImage() {
        return new Image(_account.getProperty("google.image_url"));
    }
}
