// Stand-in for the player widget's screen modes (Aliyun demo player, no served build).
package screen;

public enum ScreenMode {
    Small, Full
}
