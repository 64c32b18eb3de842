/*
 * Server reply pairing a validity flag with a user. Callers check isValid before they use getUser.
 */
package pl.brilevio.brilevio.model;

public class UserResponse {
    private boolean valid;
    private User user;

    public boolean isValid() {
        return valid;
    }

    public User getUser() {
        return user;
    }
}
