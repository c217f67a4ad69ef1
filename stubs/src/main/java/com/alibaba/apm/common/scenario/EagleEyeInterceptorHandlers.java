package com.alibaba.apm.common.scenario;

import com.alibaba.apm.common.scenario.handler.ClientEagleEyeInterceptorHandler;
import com.alibaba.apm.common.scenario.handler.HostEagleEyeInterceptorHandler;
import com.alibaba.apm.common.scenario.handler.K8sEagleEyeInterceptorHandler;
import com.alibaba.apm.common.scenario.handler.ServerEagleEyeInterceptorHandler;
import com.alibaba.apm.common.scenario.handler.TraceEagleEyeInterceptorHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host agent's EagleEyeInterceptorHandlers: the registry of the rule handlers and
 * of the scenarios to add, which the plug-in replaces map by map and the host reads on each call.
 */
public class EagleEyeInterceptorHandlers {

    private static volatile Map<String, TraceEagleEyeInterceptorHandler> traceHandlers = new HashMap<String, TraceEagleEyeInterceptorHandler>();
    private static volatile Map<String, TraceEagleEyeInterceptorHandler> traceHandlersOfStartsWith = new HashMap<String, TraceEagleEyeInterceptorHandler>();
    private static volatile Map<String, TraceEagleEyeInterceptorHandler> traceHandlersOfContains = new HashMap<String, TraceEagleEyeInterceptorHandler>();
    private static volatile Map<String, TraceEagleEyeInterceptorHandler> traceHandlersOfEndsWith = new HashMap<String, TraceEagleEyeInterceptorHandler>();
    private static volatile Map<String, TraceEagleEyeInterceptorHandler> traceHandlersOfPatterns = new HashMap<String, TraceEagleEyeInterceptorHandler>();
    private static volatile Map<String, ServerEagleEyeInterceptorHandler> serverHandlers = new HashMap<String, ServerEagleEyeInterceptorHandler>();
    private static volatile Map<String, ClientEagleEyeInterceptorHandler> clientHandlers = new HashMap<String, ClientEagleEyeInterceptorHandler>();
    private static volatile Map<String, K8sEagleEyeInterceptorHandler> k8sHandlers = new HashMap<String, K8sEagleEyeInterceptorHandler>();
    private static volatile Map<String, HostEagleEyeInterceptorHandler> hostHandlers = new HashMap<String, HostEagleEyeInterceptorHandler>();
    private static volatile Map<String, List<String>> traceToAddScenario = new HashMap<String, List<String>>();
    private static volatile Map<String, List<String>> serverToAddScenario = new HashMap<String, List<String>>();
    private static volatile Map<String, List<String>> clientToAddScenario = new HashMap<String, List<String>>();

    private static Map<String, TraceEagleEyeInterceptorHandler> traceHandlersOf(String nameMatchType) {
        switch (NameMatchType.valueOf(nameMatchType)) {
            case STARTSWITH:
                return traceHandlersOfStartsWith;
            case CONTAINS:
                return traceHandlersOfContains;
            case ENDSWITH:
                return traceHandlersOfEndsWith;
            case PATTERNS:
                return traceHandlersOfPatterns;
            default:
                return traceHandlers;
        }
    }

    public static boolean containsTraceEagleEyeInterceptorHandler(String name, String nameMatchType) {
        return traceHandlersOf(nameMatchType).containsKey(name);
    }

    public static TraceEagleEyeInterceptorHandler getTraceEagleEyeInterceptorHandler(String name, String nameMatchType) {
        return traceHandlersOf(nameMatchType).get(name);
    }

    public static Map<String, TraceEagleEyeInterceptorHandler> getTraceEagleEyeInterceptorHandlers() {
        return traceHandlers;
    }

    public static void setTraceEagleEyeInterceptorHandlers(Map<String, TraceEagleEyeInterceptorHandler> handlers) {
        traceHandlers = handlers;
    }

    public static Map<String, TraceEagleEyeInterceptorHandler> getTraceEagleEyeInterceptorHandlersOfStartsWith() {
        return traceHandlersOfStartsWith;
    }

    public static void setTraceEagleEyeInterceptorHandlersOfStartsWith(Map<String, TraceEagleEyeInterceptorHandler> handlers) {
        traceHandlersOfStartsWith = handlers;
    }

    public static Map<String, TraceEagleEyeInterceptorHandler> getTraceEagleEyeInterceptorHandlersOfContains() {
        return traceHandlersOfContains;
    }

    public static void setTraceEagleEyeInterceptorHandlersOfContains(Map<String, TraceEagleEyeInterceptorHandler> handlers) {
        traceHandlersOfContains = handlers;
    }

    public static Map<String, TraceEagleEyeInterceptorHandler> getTraceEagleEyeInterceptorHandlersOfEndsWith() {
        return traceHandlersOfEndsWith;
    }

    public static void setTraceEagleEyeInterceptorHandlersOfEndsWith(Map<String, TraceEagleEyeInterceptorHandler> handlers) {
        traceHandlersOfEndsWith = handlers;
    }

    public static Map<String, TraceEagleEyeInterceptorHandler> getTraceEagleEyeInterceptorHandlersOfPatterns() {
        return traceHandlersOfPatterns;
    }

    public static void setTraceEagleEyeInterceptorHandlersOfPatterns(Map<String, TraceEagleEyeInterceptorHandler> handlers) {
        traceHandlersOfPatterns = handlers;
    }

    public static Map<String, ServerEagleEyeInterceptorHandler> getServerEagleEyeInterceptorHandlers() {
        return serverHandlers;
    }

    public static void setServerEagleEyeInterceptorHandlers(Map<String, ServerEagleEyeInterceptorHandler> handlers) {
        serverHandlers = handlers;
    }

    public static Map<String, ClientEagleEyeInterceptorHandler> getClientEagleEyeInterceptorHandlers() {
        return clientHandlers;
    }

    public static void setClientEagleEyeInterceptorHandlers(Map<String, ClientEagleEyeInterceptorHandler> handlers) {
        clientHandlers = handlers;
    }

    public static Map<String, K8sEagleEyeInterceptorHandler> getK8sEagleEyeInterceptorHandlers() {
        return k8sHandlers;
    }

    public static void setK8sEagleEyeInterceptorHandlers(Map<String, K8sEagleEyeInterceptorHandler> handlers) {
        k8sHandlers = handlers;
    }

    public static Map<String, HostEagleEyeInterceptorHandler> getHostEagleEyeInterceptorHandlers() {
        return hostHandlers;
    }

    public static void setHostEagleEyeInterceptorHandlers(Map<String, HostEagleEyeInterceptorHandler> handlers) {
        hostHandlers = handlers;
    }

    public static Map<String, List<String>> getTraceToAddScenario() {
        return traceToAddScenario;
    }

    public static void setTraceToAddScenario(Map<String, List<String>> toAddScenario) {
        traceToAddScenario = toAddScenario;
    }

    public static Map<String, List<String>> getServerToAddScenario() {
        return serverToAddScenario;
    }

    public static void setServerToAddScenario(Map<String, List<String>> toAddScenario) {
        serverToAddScenario = toAddScenario;
    }

    public static Map<String, List<String>> getClientToAddScenario() {
        return clientToAddScenario;
    }

    public static void setClientToAddScenario(Map<String, List<String>> toAddScenario) {
        clientToAddScenario = toAddScenario;
    }
}
