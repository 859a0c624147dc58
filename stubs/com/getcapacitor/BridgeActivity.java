// Stand-in for Capacitor, which can't be built here: the activity whose bridge hands the web
// layer's calls to the registered plugins, by plugin name and method name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load plugin " + pluginClass.getName(), e);
            }
        }
    }

    /** Hands a call from the web layer to the plugin's @PluginMethod of that name. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return call;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    // The method runs at once on the caller's thread, unlike Capacitor, whose
                    // bridge runs plugin methods on its own background thread.
                    method.invoke(plugin, call);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return call;
            }
        }
        call.reject("Plugin " + pluginName + " has no method " + methodName);
        return call;
    }
}
