/*
 * Mutable holder for the user's profile; every field has a setter. firstName, lastName and
 * facebookId have setters but no getters here. The two logout-string methods invert the connect
 * flags and return them as text.
 */
package pl.brilevio.brilevio.model;

/**
 * The user's profile. birthDate is text in the editor's date format; the connect flags are the
 * social switches, sent to the server as the logout strings ("true" when switched off).
 */
public class Profile {
    /**
     * The display name is set separately from the first and last names; nothing here joins them.
     */
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String gender;
    private String avatar;
    private String facebookId;
    /**
     * Kept as text rather than a Date, so nothing here parses or checks it.
     */
    private String birthDate;
    private String phone;
    private String phonePrefix;
    /**
     * Both flags default to false, so a new profile returns "true" from both logout-string
     * methods.
     */
    private boolean facebookConnect;
    private boolean googleConnect;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    public void setPhonePrefix(String phonePrefix) {
        this.phonePrefix = phonePrefix;
    }

    public boolean getFacebookConnect() {
        return facebookConnect;
    }

    public void setFacebookConnect(boolean facebookConnect) {
        this.facebookConnect = facebookConnect;
    }

    public boolean getGoogleConnect() {
        return googleConnect;
    }

    public void setGoogleConnect(boolean googleConnect) {
        this.googleConnect = googleConnect;
    }

    /**
     * Inverts before converting: facebookConnect true gives "false", and false gives "true".
     */
    public String getFacebookLogoutString() {
        return String.valueOf(!facebookConnect);
    }

    /**
     * Same inversion for the Google flag: googleConnect true gives "false".
     */
    public String getGoogleLogoutString() {
        return String.valueOf(!googleConnect);
    }
}
