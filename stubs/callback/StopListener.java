// Stand-in for the player widget's stop callback (Aliyun demo player, no served build).
package callback;

public interface StopListener {
    void onStop();
}
