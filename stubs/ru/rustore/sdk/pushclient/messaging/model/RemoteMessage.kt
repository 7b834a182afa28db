// Stand-in for the RuStore push SDK's RemoteMessage and Notification, which no registry here
// serves: a received push, its data map and its optional notification.
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(
    val data: Map<String, String?> = emptyMap(),
    val notification: Notification? = null,
)

class Notification(
    val title: String? = null,
    val body: String? = null,
)
