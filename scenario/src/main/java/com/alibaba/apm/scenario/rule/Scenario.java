/*
 * Mutable holder for one custom scenario's settings: names, flags and a time-to-live counter. Each
 * constructor chains to the ten-argument one, with temporary and sourceDetail defaulting to false
 * when not passed. ScenarioUtils packs ttl, stat, dump, force and sourceDetail into a
 * "name(subName)=config" string and rebuilds an instance through the no-arg constructor and the
 * setters, while decreaseTTL counts the lifetime down.
 */
package com.alibaba.apm.scenario.rule;

/**
 * ARMS 自定义场景的信息实体类
 */
public class Scenario {

    /**
     * 是否为临时场景，如果false则为普通场景，如果为true则为临时场景
     */
    private boolean temporary;

    /**
     * 场景名称
     */
    private String  name;

    /**
     * 子场景名称
     */
    private String  subName;

    /**
     * 是否需要下钻给子rpc，true为需要，false为不需要
     */
    private boolean downward;

    /**
     * 场景存活时间
     */
    private int     ttl;

    /**
     * 是否在本机生效，true为生效，false为不生效
     */
    private boolean self;

    /**
     * 是否统计，true为是，false为否
     */
    private boolean stat;

    /**
     * 是否dump了，true为是，false为否
     */
    private boolean dump;

    /**
     * 是否需要强制dump，true为是，false为否
     */
    private boolean force;

    /**
     * When set, ScenarioUtils stores this as bit 11 of the encoded config value.
     */
    private boolean sourceDetail;

    /**
     * Leaves every flag false, ttl 0 and both names null; stringToScenario starts from this and
     * sets only the fields that the string carries.
     */
    public Scenario() {

    }

    /**
     * Builds a non-temporary scenario with sourceDetail false.
     */
    public Scenario(String name, String subName, boolean downward, int ttl, boolean self,
                    boolean stat, boolean dump, boolean force) {
        this(false, name, subName, downward, ttl, self, stat, dump, force);
    }

    /**
     * Builds a non-temporary scenario with an explicit sourceDetail.
     */
    public Scenario(String name, String subName, boolean downward, int ttl, boolean self,
                    boolean stat, boolean dump, boolean force, boolean sourceDetail) {
        this(false, name, subName, downward, ttl, self, stat, dump, force, sourceDetail);
    }

    /**
     * Keeps the caller's temporary flag but sets sourceDetail to false.
     */
    public Scenario(boolean temporary, String name, String subName, boolean downward, int ttl,
                    boolean self, boolean stat, boolean dump, boolean force) {
        this(temporary, name, subName, downward, ttl, self, stat, dump, force, false);
    }

    public Scenario(boolean temporary, String name, String subName, boolean downward, int ttl,
                    boolean self, boolean stat, boolean dump, boolean force, boolean sourceDetail) {
        super();
        this.temporary = temporary;
        this.name = name;
        this.subName = subName;
        this.downward = downward;
        this.ttl = ttl;
        this.self = self;
        this.stat = stat;
        this.dump = dump;
        this.force = force;
        this.sourceDetail = sourceDetail;
    }

    /**
     * Counts down by one per call and stops at zero (e.g. 2 → 1 → 0 → 0); a negative ttl is left
     * unchanged.
     */
    public void decreaseTTL() {
        if (ttl > 0) {
            ttl -= 1;
        }
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public boolean isDownward() {
        return downward;
    }

    public void setDownward(boolean downward) {
        this.downward = downward;
    }

    public int getTtl() {
        return ttl;
    }

    /**
     * No range check is made here, but only 0..255 survives a round trip through ScenarioUtils,
     * because the decoded ttl field spans bits 3 to 10.
     */
    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public boolean isStat() {
        return stat;
    }

    public void setStat(boolean stat) {
        this.stat = stat;
    }

    public boolean isDump() {
        return dump;
    }

    public void setDump(boolean dump) {
        this.dump = dump;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isSourceDetail() {
        return sourceDetail;
    }

    public void setSourceDetail(boolean sourceDetail) {
        this.sourceDetail = sourceDetail;
    }

}
