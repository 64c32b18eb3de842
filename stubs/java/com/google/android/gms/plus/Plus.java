// Stand-in for Google Play services' Google+ API (the host program is missing here): the current
// person and account are the Google account in account.properties on the class path.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    public static final class People {
        /** Null while the client is not connected, like the real one. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person(account()) : null;
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return account().getProperty("google.email");
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.setConsent(client.getContext(), false);
        }
    }

    private static Properties account() {
        Properties p = new Properties();
        try (InputStream in = Plus.class.getClassLoader().getResourceAsStream("account.properties")) {
            p.load(new InputStreamReader(in, "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("account.properties missing from the class path", e);
        }
        return p;
    }
}
