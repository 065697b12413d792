/*
 * Lists the class names directly inside a package by walking every class path root that holds it,
 * whether a directory or a jar, and hands them to ARouter.init() in place of its dex scan.
 */
package com.brilaza.twohour;

import android.content.Context;
import com.alibaba.android.arouter.utils.ClassUtils;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ARouter.init() finds the generated ARouter$$Root/$$Providers/$$Interceptors classes by scanning the
 * APK's dex files, which don't exist on the JVM. This shadow lists the package from the class path instead.
 * Registered in robolectric.properties (shadows=..., instrumentedPackages=com.alibaba.android.arouter.utils).
 */
@Implements(ClassUtils.class)
public class ShadowARouterClassUtils {
    @Implementation
    public static Set<String> getFileNameByPackageName(Context context, String packageName)
            throws IOException, URISyntaxException {
        Set<String> classNames = new HashSet<>();
        String dir = packageName.replace('.', '/');
        // Every root holding this directory is visited and the results are merged; the set keeps a
        // name seen in two roots only once. URLs other than file and jar are skipped.
        Enumeration<URL> urls = ShadowARouterClassUtils.class.getClassLoader().getResources(dir);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                File[] files = new File(url.toURI()).listFiles();
                // listFiles() gives null when the path is not a readable directory; that root is
                // skipped.
                if (files == null) continue;
                for (File f : files) {
                    if (f.getName().endsWith(".class")) {
                        // Only direct files count and subfolders are not walked; the six
                        // characters cut off are ".class".
                        classNames.add(packageName + "." + f.getName().substring(0, f.getName().length() - 6));
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String n = entries.nextElement().getName();
                    // The indexOf check keeps entries one level down: for dir a/b, a/b/C.class
                    // passes and a/b/c/D.class does not.
                    if (n.startsWith(dir + "/") && n.endsWith(".class") && n.indexOf('/', dir.length() + 1) < 0) {
                        classNames.add(n.substring(0, n.length() - 6).replace('/', '.'));
                    }
                }
            }
        }
        return classNames;
    }
}
