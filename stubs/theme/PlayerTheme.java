// Stand-in for the player widget's colour themes (Aliyun demo player, no served build).
package theme;

public enum PlayerTheme {
    Blue, Green, Orange, Red
}
