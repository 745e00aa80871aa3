// Stand-in for Cloud Functions' HttpsCallableReference: calls the callable of that name in FirebaseFunctions.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return FirebaseFunctions.getInstance().dispatch(name, data);
    }
}
