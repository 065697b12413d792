// Stand-in for Matisse's CaptureStrategy (see Matisse.java): where a captured photo would go;
// the system's picker that the stand-in hands on to takes no such setting, so none is kept.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    public CaptureStrategy(boolean isPublic, String authority, String directory) {
    }
}
