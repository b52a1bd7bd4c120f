// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the engine's message bus).
// Messages are passed as objects (a MethodCall, a reply envelope, an event) instead of codec-encoded
// bytes; the host that runs the plug-in (here the example under Robolectric) implements it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message from the platform side to Dart on the channel. */
    void send(String channel, Object message);

    /** Registers (or with null removes) the platform-side handler of the channel's messages. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        /** Success replies are a one-element list, errors a three-element list, null is "not implemented". */
        void reply(Object reply);
    }
}
