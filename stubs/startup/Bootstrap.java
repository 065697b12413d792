// Stand-in for the upgrade and hot-fix SDK's start (no JVM build): init runs when the app
// attaches, start once the user has consented; with no such SDK, neither has work to do.
package startup;

public final class Bootstrap {

    public static void init() {
    }

    public static void start() {
    }
}
