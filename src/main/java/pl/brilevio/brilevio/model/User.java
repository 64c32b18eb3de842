/*
 * Holds the user's id and profile. The profile starts as an empty Profile, so getProfile returns
 * null only after setProfile(null).
 */
package pl.brilevio.brilevio.model;

public class User {
    private String userId;
    private Profile profile = new Profile();

    public String getUserId() {
        return userId;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
