// Stand-in for the upgrade and hot-fix SDK's switches (no JVM build): plain flags that the app
// sets after the user's consent.
package config;

public final class Bootstrap {
    public static boolean flagW;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean flagG;
}
