// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: a "listen"/"cancel" MethodCall from
// Dart opens or closes the stream, and the EventSink sends each event to Dart on the same channel.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            // Unlike Flutter, a repeat listen skips onCancel and old sinks still send after
            // cancel.
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override public void success(Object event) { messenger.send(name, Collections.singletonList(event)); }
                    @Override public void error(String code, String msg, Object details) { messenger.send(name, Arrays.asList(code, msg, details)); }
                    @Override public void endOfStream() { messenger.send(name, null); }
                });
            } else {
                // Any other method cancels here; Flutter replies null to unknown methods.
                handler.onCancel(call.arguments);
            }
            reply.reply(Collections.singletonList(null));
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void endOfStream();
    }
}
