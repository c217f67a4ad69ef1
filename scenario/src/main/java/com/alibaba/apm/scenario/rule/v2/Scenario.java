/*
 * Holds one scenario's settings: name and sub-name, a downward flag with a TTL, flags for self,
 * stat, dump, force and source detail, and a temporary marker. The constructors chain to the
 * ten-argument one, which defaults temporary and sourceDetail to false. ScenarioSpanListener
 * lowers the TTL of downward scenarios on each server receive and reports stats for those with
 * stat set.
 */
package com.alibaba.apm.scenario.rule.v2;

public class Scenario implements Cloneable {

    private boolean temporary;

    private String name;

    private String subName;

    private boolean downward;

    /**
     * Counts down through decreaseTTL and never goes below zero that way; setTtl can set any
     * value, negatives included.
     */
    private int ttl;

    private boolean self;

    private boolean stat;

    private boolean dump;

    private boolean force;

    private boolean sourceDetail;

    public Scenario() {

    }

    /**
     * Non-temporary scenario without source detail.
     */
    public Scenario(String name, String subName, boolean downward, int ttl, boolean self, boolean stat, boolean dump, boolean force) {
        this(false, name, subName, downward, ttl, self, stat, dump, force);
    }

    public Scenario(String name, String subName, boolean downward, int ttl, boolean self, boolean stat, boolean dump, boolean force,
                    boolean sourceDetail) {
        this(false, name, subName, downward, ttl, self, stat, dump, force, sourceDetail);
    }

    /**
     * Keeps the given temporary flag; sourceDetail defaults to false.
     */
    public Scenario(boolean temporary, String name, String subName, boolean downward, int ttl, boolean self, boolean stat, boolean dump,
                    boolean force) {
        this(temporary, name, subName, downward, ttl, self, stat, dump, force, false);
    }

    public Scenario(boolean temporary, String name, String subName, boolean downward, int ttl, boolean self, boolean stat, boolean dump,
                    boolean force, boolean sourceDetail) {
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
     * Floors at zero: a TTL of 2 becomes 1, then 0, and stays 0 on later calls; a negative TTL is
     * left unchanged.
     */
    public void decreaseTTL() {
        if (ttl > 0) {
            ttl--;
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

    /**
     * Shallow copy through Object.clone. Every field is a primitive or an immutable String, so the
     * copy shares nothing mutable with the original. The class implements Cloneable, so the catch
     * is not reached and the result is not null in practice.
     */
    @Override
    public Scenario clone() {
        Scenario o = null;
        try {
            o = (Scenario)super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

}
