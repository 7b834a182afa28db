// Stand-in for FlutterFire's FlutterFirebaseTokenLiveData (firebase_messaging plugin), which no
// registry here serves: the token stream a Dart-side plugin would observe.
package io.flutter.plugins.firebase.messaging;

import androidx.lifecycle.LiveData;

public final class FlutterFirebaseTokenLiveData extends LiveData<String> {
    private static FlutterFirebaseTokenLiveData instance;

    public static synchronized FlutterFirebaseTokenLiveData getInstance() {
        if (instance == null) {
            instance = new FlutterFirebaseTokenLiveData();
        }
        return instance;
    }

    public void postToken(String token) {
        postValue(token);
    }
}
