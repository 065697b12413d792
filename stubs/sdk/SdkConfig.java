// Stand-in for the statistics SDK's configuration (no JVM build).
package sdk;

import android.content.Context;

public final class SdkConfig {

    public static class SdkOptions {
        private boolean enabled;

        public SdkOptions(Context context) {
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
