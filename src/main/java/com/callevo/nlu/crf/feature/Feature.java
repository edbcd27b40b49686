/*
 * Pairs a feature string with its numeric index, ordered by the string alone so that a probe built
 * from a value can find its entry in a value-sorted list.
 */
package com.callevo.nlu.crf.feature;

import java.io.Serializable;

public class Feature implements Comparable<Feature>, Serializable{
	
	private static final long serialVersionUID = 4135564353532351578L;
	
	private int indexFeature;
	private String value;
	
	public Feature(String value){
		super();
		// -1 marks an unknown index, as in a lookup probe.
		this.indexFeature = -1;
		this.value = value;
	}
	
	public Feature(int indexFeature, String value){
		super();
		this.indexFeature = indexFeature;
		this.value = value;
	}
	
	/**
	 * The index is ignored, so equal strings compare as 0 even when their indexes differ.
	 */
	public int compareTo(Feature feature){
		return this.value.compareTo(feature.getValue());
	}
	
	public int getIndexFeature() {
		return indexFeature;
	}
	public void setIndexFeature(int indexFeature) {
		this.indexFeature = indexFeature;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
