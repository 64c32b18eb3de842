// Stand-in for the Facebook SDK 3.x GraphUser (the SDK is served, but it is a client of Facebook's
// sign-in service, which this project replaces by stand-ins), with the GraphObject member the app
// uses declared here.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    Map<String, Object> asMap();
}
