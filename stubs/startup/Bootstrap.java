// Stand-in for the upgrade and hot-fix SDK's start (no JVM build): init runs when the app
// attaches, start once the user has consented.
package startup;

public final class Bootstrap {

    private static boolean initialized;
    private static boolean started;

    public static void init() {
        initialized = true;
    }

    public static void start() {
        started = initialized;
    }
}
