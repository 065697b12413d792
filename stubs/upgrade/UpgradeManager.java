// Stand-in for the upgrade SDK's facade (no JVM build): the SDK holds the upgrade that its
// server offers; there is no upgrade server here, so none is offered and none starts.
package upgrade;

public final class UpgradeManager {

    public static UpgradeInfo getUpgradeInfo() {
        return null;
    }

    public static void startUpgrade() {
    }
}
