// Stand-in for the statistics SDK's configuration (no JVM build): taken, and not kept, as the
// statistics stand-in reports nothing.
package sdk;

import android.content.Context;

public final class SdkConfig {

    public static class SdkOptions {
        public SdkOptions(Context context) {
        }

        public void setEnabled(boolean enabled) {
        }
    }
}
