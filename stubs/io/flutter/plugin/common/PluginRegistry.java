/*
 * Stand-in for Flutter's PluginRegistry (see BinaryMessenger).
 */
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    /**
     * Flutter's Registrar declares many more methods than these three.
     */
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();
    }
}
