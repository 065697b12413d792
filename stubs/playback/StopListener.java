// Stand-in for the player widget's stop callback under the new module's name (Aliyun demo player).
package playback;

public interface StopListener extends callback.StopListener {
}
