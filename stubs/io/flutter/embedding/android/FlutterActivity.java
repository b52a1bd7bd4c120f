// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: the host activity, which hands
// its activity results to the listeners that plug-ins add through its ActivityPluginBinding.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterActivity extends Activity {
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

    /** What the engine hands to ActivityAware plug-ins for this activity. */
    public final ActivityPluginBinding pluginBinding = new ActivityPluginBinding() {
        @Override public Activity getActivity() { return FlutterActivity.this; }
        @Override public void addActivityResultListener(PluginRegistry.ActivityResultListener l) { listeners.add(l); }
        @Override public void removeActivityResultListener(PluginRegistry.ActivityResultListener l) { listeners.remove(l); }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(listeners)) {
            if (l.onActivityResult(requestCode, resultCode, data)) return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
