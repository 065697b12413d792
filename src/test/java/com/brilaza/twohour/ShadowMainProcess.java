package com.brilaza.twohour;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;

/**
 * On a device the app's main process is named after the package, and MyTinkerApp reads that name
 * from /proc/<pid>/cmdline. The JVM's own process has another name, so myPid() answers with a
 * helper process that carries the package's name; it ends when this JVM closes its input.
 */
@Implements(Process.class)
public class ShadowMainProcess extends ShadowProcess {

    private static final String PACKAGE = "com.brilaza.twohour";
    private static java.lang.Process namedProcess;

    @Implementation
    protected static synchronized int myPid() {
        if (namedProcess == null) {
            try {
                namedProcess = new ProcessBuilder("bash", "-c", "exec -a " + PACKAGE + " cat").start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return (int) namedProcess.pid();
    }
}
