/*
 * Describes one business metric: its name, kind, value string, source and destination data types
 * and an optional storage key. The shorter constructors all funnel into the seven-argument one.
 * What they omit is filled with null for the description and store key, and with UNKNOWN for both
 * data types when those are not given.
 */
package com.alibaba.apm.scenario.rule.v2;

public class BizMetric {
	
	/**  指标名 */
	private String name;
	
	/**  指标描述 */
	private String description;
	
	/**  指标类型 */
	private BizMetricType bizMetricType;
	
	/**  指标值字符串 */
	private String value;
	
	/**   源类型 详见 DataType */
	private DataType sourceType;
	
	/**  目标类型     */
	private DataType destinationType;
	
	/** 存储的key   */
	private String storeKey;

	/**
	 * Leaves every field null, for filling through setters.
	 */
	public BizMetric() {
		
	}
	
	public BizMetric(String name, String description, BizMetricType bizMetricType, String value, DataType sourceType,
			DataType destinationType, String storeKey) {
		super();
		this.name = name;
		this.description = description;
		this.bizMetricType = bizMetricType;
		this.value = value;
		this.storeKey = storeKey;
		// The types go through their setters, which do nothing but assign, so the effect equals
		// plain assignment.
		this.setSourceType(sourceType);
		this.setDestinationType(destinationType);
	}
	
	/**
	 * Same as the full constructor with no store key.
	 */
	public BizMetric(String name, String description, BizMetricType bizMetricType, String value, DataType sourceType,
			DataType destinationType) {
		this(name, description, bizMetricType, value, sourceType, destinationType, null);
	}
	
	/**
	 * Same as the full constructor with no description.
	 */
	public BizMetric(String name, BizMetricType bizMetricType, String value, DataType sourceType,
			DataType destinationType, String storeKey) {
		this(name, null, bizMetricType, value, sourceType, destinationType, storeKey);
	}
	
	/**
	 * Neither description nor store key is given; both stay null.
	 */
	public BizMetric(String name, BizMetricType bizMetricType, String value, DataType sourceType,
			DataType destinationType) {
		this(name, null, bizMetricType, value, sourceType, destinationType);
	}
	
	/**
	 * Minimal form: source and destination types both become DataType.UNKNOWN, and the description
	 * and store key stay null.
	 */
	public BizMetric(String name, BizMetricType bizMetricType, String value) {
		this(name, bizMetricType, value, DataType.UNKNOWN, DataType.UNKNOWN);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public BizMetricType getBizMetricType() {
		return bizMetricType;
	}

	public void setBizMetricType(BizMetricType bizMetricType) {
		this.bizMetricType = bizMetricType;
	}

	public DataType getSourceType() {
		return sourceType;
	}

	public void setSourceType(DataType sourceType) {
		this.sourceType = sourceType;
	}

	public DataType getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(DataType destinationType) {
		this.destinationType = destinationType;
	}

	public String getStoreKey() {
		return storeKey;
	}

	public void setStoreKey(String storeKey) {
		this.storeKey = storeKey;
	}
}
