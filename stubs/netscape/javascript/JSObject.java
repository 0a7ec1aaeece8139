/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSObject, with only what the applet calls.
 * The page that hosts an applet registers its window object for it; getWindow answers that object.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject {

    private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

    public static synchronized void register(Applet applet, JSObject window) {
        windows.put(applet, window);
    }

    public static synchronized JSObject getWindow(Applet applet) {
        return windows.get(applet);
    }

    public abstract Object eval(String script);
}
