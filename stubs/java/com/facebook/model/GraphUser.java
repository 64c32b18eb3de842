// Stand-in for the Facebook SDK 3.x GraphUser (the SDK is served by no registry reachable here), with
// the GraphObject members the app uses declared here.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    Object getProperty(String propertyName);

    Map<String, Object> asMap();
}
