/*
 * Server reply holding only a validity flag, read through isValid.
 */
package pl.brilevio.brilevio.model;

public class VerifyResponse {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }
}
