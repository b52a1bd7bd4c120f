// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: routes the method calls that arrive
// on a named channel of the BinaryMessenger to a handler and sends its result back as the reply.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> handler.onMethodCall((MethodCall) message, new Result() {
            @Override public void success(Object result) { reply.reply(Collections.singletonList(result)); }
            @Override public void error(String code, String msg, Object details) { reply.reply(Arrays.asList(code, msg, details)); }
            @Override public void notImplemented() { reply.reply(null); }
        }));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }
}
