// Stand-in for the Flutter engine's messenger (the engine is a host that is not to be had).
// One in-process messenger carries both directions: the host calls a channel's handler and reads
// its reply, and every call that a plugin makes toward Dart is kept for the host to read.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** What a plugin's handler answers to one call. */
    public interface Handler {
        void onCall(String method, Object arguments, MethodChannel.Result reply);
    }

    /** A reply as Dart sees it: success, error, notImplemented, or none yet. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind = "none";
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
            value = errorDetails;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success": return "success " + value;
                case "error": return "error " + code + " " + message;
                default: return kind;
            }
        }
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<String> toDart = new ArrayList<>();

    public synchronized void setHandler(String channel, Handler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from a plugin toward Dart. */
    public synchronized void sendToDart(String channel, String method, Object arguments) {
        toDart.add(channel + " " + method + " " + arguments);
    }

    /** A call from Dart; an unregistered channel gets no reply, as Dart's side would see. */
    public Reply call(String channel, String method, Object arguments) {
        Handler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler != null) {
            handler.onCall(method, arguments, reply);
        }
        return reply;
    }

    /** The calls made toward Dart since the last read. */
    public synchronized List<String> takeCallsToDart() {
        List<String> calls = new ArrayList<>(toDart);
        toDart.clear();
        return calls;
    }
}
