// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (the listener the plug-in implements).
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
