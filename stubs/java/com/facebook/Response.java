// Stand-in for the Facebook SDK's Response (the sign-in service is not rebuilt); see Session.
package com.facebook;

public class Response {
    Response() {
    }
}
