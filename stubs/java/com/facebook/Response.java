// Stand-in for the Facebook SDK 3.x Response (the SDK is served by no registry reachable here); the
// app reads nothing from it.
package com.facebook;

public class Response {
    Response() {
    }
}
