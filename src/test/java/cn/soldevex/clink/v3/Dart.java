package cn.soldevex.clink.v3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Dart side in tests. It launches MainActivity as the host does (the signature check
 * refuses this unsigned build), then does what onCreate does past the check.
 */
public class Dart {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * setup runs the full lifecycle, which the signature check cuts short.
     */
    public final MainActivity activity = controller.setup().get();
    public final BinaryMessenger messenger;

    public Dart() {
        // Same order as onCreate past the check: main activity first, then the plugin, then the
        // screen receiver.
        CLApplication.setMainActivity(activity);
        CLFlutterPlugin.registerWith(activity.registrarFor("cn.soldevex.clink.v3.CLFlutterPlugin"));
        activity.registerScreenActionReceiver();
        // The messenger comes from the same registrar key the plugin was registered under.
        messenger = activity.registrarFor("cn.soldevex.clink.v3.CLFlutterPlugin").messenger();
    }

    /** Calls the plugin as Dart would; the arguments are given as name, value pairs. */
    public Answer call(String method, Object... nameValues) {
        Map<String, Object> args = new HashMap<String, Object>();
        // nameValues must have even length and String names, else this throws.
        for (int i = 0; i < nameValues.length; i += 2) {
            args.put((String) nameValues[i], nameValues[i + 1]);
        }
        Answer answer = new Answer();
        // The answer may come at once or later from another thread; check answered or use await.
        messenger.send("cn.soldevex.clink.v3.CLFlutterPlugin", new MethodCall(method, args), answer);
        return answer;
    }

    /** The arguments of each call that Java made to Dart under this name, oldest first. */
    public List<Object> received(String method) {
        List<Object> found = new ArrayList<Object>();
        for (MethodCall call : messenger.invoked) {
            if (call.method.equals(method)) found.add(call.arguments);
        }
        return found;
    }

    /** The data of each onClientEvent for this bus event, oldest first. */
    public List<String> events(String event) {
        List<String> found = new ArrayList<String>();
        for (Object args : received("onClientEvent")) {
            // Only onClientEvent calls with a matching event count; their data must be a String.
            if (event.equals(((Map<?, ?>) args).get("event"))) found.add((String) ((Map<?, ?>) args).get("data"));
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep, about 5 s plus looper time, before failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleep only when idling did not meet the condition, leaving worker threads time to
            // post back.
            if (!condition.getAsBoolean()) Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** What Java answered to one call. */
    public static class Answer implements MethodChannel.Result {
        /**
         * Volatile, since the plugin may answer from a worker thread while the test thread polls.
         */
        public volatile boolean answered;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }

        /** Waits for the answer and gives its value. */
        public Object await() throws InterruptedException {
            // Only the value is returned; after error or notImplemented it is null.
            Dart.await(() -> answered);
            return value;
        }
    }
}
