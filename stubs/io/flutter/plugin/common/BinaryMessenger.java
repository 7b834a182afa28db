// Stand-in for the Flutter embedding's BinaryMessenger: the engine is not served here. Channels
// register their handlers on it, and what native code sends towards Dart passes through it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void send(String channel, MethodCall call);
}
