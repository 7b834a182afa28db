/*
 * Routes Firebase Cloud Messaging callbacks into TaltenixNativePush. Incoming messages are passed
 * on as they arrive, and each refreshed token goes first to the FlutterFire token stream and then
 * to TaltenixNativePush along with the FCM token endpoint.
 */
package ru.taltenix.twa

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseTokenLiveData

class TaltenixFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        TaltenixNativePush.handleFcmRemoteMessage(this, message)
    }

    override fun onNewToken(token: String) {
        // Forward the token to the stock FlutterFire token stream first.
        FlutterFirebaseTokenLiveData.getInstance().postToken(token)
        TaltenixNativePush.updateDeviceToken(
            this,
            token,
            API_FCM_TOKEN_URL,
        )
    }
}
