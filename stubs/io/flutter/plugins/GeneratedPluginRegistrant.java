/*
 * Stand-in for the registrant that Flutter's tool generates from the app's plugin list; there is no
 * such list here, so it registers nothing.
 */
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
