package com.alibaba.apm.common.k8s;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host agent's K8SMetadata: the pod's metadata as the host fills it in.
 */
public class K8SMetadata {

    private Map<String, String> podLabels = new HashMap<String, String>();
    private Map<String, String> podAnnotations = new HashMap<String, String>();
    private String podName;
    private String podNamespace;
    private String podUID;
    private String podIp;
    private String nodeName;
    private String hostIp;
    private String podServiceAccount;

    public Map<String, String> getPodLabels() {
        return podLabels;
    }

    public void setPodLabels(Map<String, String> podLabels) {
        this.podLabels = podLabels;
    }

    public Map<String, String> getPodAnnotations() {
        return podAnnotations;
    }

    public void setPodAnnotations(Map<String, String> podAnnotations) {
        this.podAnnotations = podAnnotations;
    }

    public String getPodName() {
        return podName;
    }

    public void setPodName(String podName) {
        this.podName = podName;
    }

    public String getPodNamespace() {
        return podNamespace;
    }

    public void setPodNamespace(String podNamespace) {
        this.podNamespace = podNamespace;
    }

    public String getPodUID() {
        return podUID;
    }

    public void setPodUID(String podUID) {
        this.podUID = podUID;
    }

    public String getPodIp() {
        return podIp;
    }

    public void setPodIp(String podIp) {
        this.podIp = podIp;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getPodServiceAccount() {
        return podServiceAccount;
    }

    public void setPodServiceAccount(String podServiceAccount) {
        this.podServiceAccount = podServiceAccount;
    }
}
