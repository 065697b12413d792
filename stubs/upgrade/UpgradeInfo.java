// Stand-in for the upgrade SDK's offered upgrade (no JVM build): the fields its callers read.
package upgrade;

public class UpgradeInfo {
    public String id;
    public String title;
    public String versionName;
    public String url;
}
