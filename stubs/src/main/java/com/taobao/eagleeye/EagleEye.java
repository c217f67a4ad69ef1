package com.taobao.eagleeye;

/**
 * Stand-in for the host agent's EagleEye facade: works on the current context of the calling
 * thread, which the host sets.
 */
public class EagleEye {

    private static final ThreadLocal<RpcContext_inner> CONTEXT = new ThreadLocal<RpcContext_inner>();

    public static void setRpcContext(RpcContext_inner context) {
        CONTEXT.set(context);
    }

    public static RpcContext_inner getRpcContext() {
        return CONTEXT.get();
    }

    public static void scenario(String name) {
        scenario(name, null);
    }

    public static void scenario(String name, Object value) {
        RpcContext_inner context = CONTEXT.get();
        if (context != null) {
            context.addScenario(name, value);
        }
    }

    public static String getUserData(String key) {
        RpcContext_inner context = CONTEXT.get();
        return context == null ? null : context.getUserData(key);
    }
}
