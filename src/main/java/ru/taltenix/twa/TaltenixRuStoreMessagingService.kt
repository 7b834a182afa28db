package ru.taltenix.twa

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class TaltenixRuStoreMessagingService : RuStoreMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        TaltenixNativePush.handleRuStoreRemoteMessage(this, message)
    }

    override fun onNewToken(token: String) {
        // The same shared push helper as FCM, with the RuStore token endpoint.
        TaltenixNativePush.updateDeviceToken(
            this,
            token,
            API_RUSTORE_TOKEN_URL,
        )
    }
}
