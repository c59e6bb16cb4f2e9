/*
 * Stand-in for Flutter's FlutterApplication (see io.flutter.plugin.common.BinaryMessenger).
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
