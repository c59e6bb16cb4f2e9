/*
 * Stand-in for Flutter's BinaryMessenger: the Flutter engine and the Dart side are a host program
 * that no registry serves. This messenger plays the Dart side: send() hands a call to the
 * channel's handler, and every method that Java invokes on one of its channels is kept in invoked.
 */
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    /** The calls Java made to Dart, oldest first. */
    public final List<MethodCall> invoked = new CopyOnWriteArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Dart calls Java: the handler of the channel answers through result. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
