// Stand-in for the Facebook SDK 3.x Response (the SDK is served, but it is a client of Facebook's
// sign-in service, which this project replaces by stand-ins); the app reads nothing from it.
package com.facebook;

public class Response {
    Response() {
    }
}
