// Stand-in for ML Kit's face (no model on the JVM): a face that was found.
package com.google.mlkit.vision.face;

public class Face {
    Face() {
    }
}
