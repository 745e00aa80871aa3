// Stand-in for Firebase Instance ID's InstanceIdResult: this app instance's id and messaging token.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String id, token;

    InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
