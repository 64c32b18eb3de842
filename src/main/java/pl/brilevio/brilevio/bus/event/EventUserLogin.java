/*
 * Bus message with three public login-source flags, all false unless set.
 */
package pl.brilevio.brilevio.bus.event;

public class EventUserLogin {
    public boolean isLoggedFromGooglePlus = false;
    public boolean isLoggedFromFacebook = false;
    public boolean isLoggedFromEmail = false;
}
