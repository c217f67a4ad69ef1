package com.navercorp.pinpoint.bootstrap.arms;

import java.util.List;

/**
 * Stand-in for the host agent's WebAppClassloaderContainer: the loaders and the class path that
 * the application runs on, as the host sets them.
 */
public class WebAppClassloaderContainer {

    private static volatile ClassLoader loader;
    private static volatile ClassLoader childLoader;
    private static volatile List<String> bootJars;

    public static void set(ClassLoader loader, ClassLoader childLoader, List<String> bootJars) {
        WebAppClassloaderContainer.loader = loader;
        WebAppClassloaderContainer.childLoader = childLoader;
        WebAppClassloaderContainer.bootJars = bootJars;
    }

    public static ClassLoader getLoader() {
        return loader;
    }

    public static ClassLoader getChildLoader() {
        return childLoader;
    }

    public static List<String> getBootJars() {
        return bootJars;
    }
}
