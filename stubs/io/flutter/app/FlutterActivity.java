/*
 * Stand-in for Flutter's FlutterActivity (see BinaryMessenger): a plain Activity whose plugins
 * share one messenger.
 */
package io.flutter.app;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();

    /**
     * Every call gives a new registrar, even for a key already used, whereas Flutter's registry
     * throws on a duplicate key.
     */
    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }
        };
    }
}
