/*
 * Reads a model text file into labels, templates, features and weights, then looks up feature
 * indexes by string. The file is parsed in one fixed order: four header lines of key and integer,
 * one skipped line, labels, templates, feature lines, and finally one weight per line, with each
 * section ending at an empty line. The features are sorted by string once they are loaded, and
 * getFeatureId relies on that order for its binary search.
 */
package com.callevo.nlu.crf.model;

import com.callevo.nlu.crf.feature.Feature;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class Model implements Serializable {
	
	private static final long serialVersionUID = -420311550497689615L;
	
	private int version;
	private int costFactor;
	private int maxId;
	private int numberOfFeature;
	
	private List<String> labels;
	private List<String> unigrams;
	private List<String> bigrams;
	private List<Feature> features;
	private List<Double> alphas;

	public Model(String modelFileName) throws IOException {
		super();
		this.labels = new ArrayList<String>();
		this.unigrams = new ArrayList<String>();
		this.bigrams = new ArrayList<String>();
		this.features = new ArrayList<Feature>();
		this.alphas = new ArrayList<Double>();
		
		loadModel(modelFileName);
	}
	
	public Model(){
		this.labels = new ArrayList<String>();
		this.unigrams = new ArrayList<String>();
		this.bigrams = new ArrayList<String>();
		this.features = new ArrayList<Feature>();
		this.alphas = new ArrayList<Double>();
	}
	
	public void loadModel(String inputFileModel) throws IOException {
		
		// Every section but the last needs an empty line before end of file; reaching the end
		// earlier makes readLine return null, and trim then throws NullPointerException.
		FileReader fstream = new FileReader(inputFileModel);
		BufferedReader reader = new BufferedReader(fstream);
		try {
			String line = "";
			StringTokenizer parse;
		
			// get version
			line = reader.readLine();
			// Space and colon both split, so "key: 3" yields the key token, which is skipped, and
			// then 3; a non-integer value throws NumberFormatException.
			parse = new StringTokenizer(line, " :");
			parse.nextToken(); // skip the key
			this.version = Integer.parseInt(parse.nextToken());
		 
			// get CostFactor
			line = reader.readLine();
			parse = new StringTokenizer(line, " :");
			parse.nextToken(); // skip the key
			this.costFactor = Integer.parseInt(parse.nextToken());
		
			// get Max id
			line = reader.readLine();
			parse = new StringTokenizer(line, " :");
			parse.nextToken(); // skip the key
			this.maxId = Integer.parseInt(parse.nextToken());
		
			// get Number Of Features
			line = reader.readLine();
			parse = new StringTokenizer(line, " :");
			parse.nextToken(); // skip the key
			this.numberOfFeature = Integer.parseInt(parse.nextToken());
		
			// get labels
			line = reader.readLine();
			// The readLine just above discards one line after the header; labels then follow,
			// trimmed and in file order, up to the first empty line.
			while(true){
				line = reader.readLine().trim();
				if(line.isEmpty()){
					break;
				}else{
					this.labels.add(line);
				}
			}
		
			// get unigram
			while(true){
				line = reader.readLine().trim();
				if(line.isEmpty()){
					break;
				}else{
					// Template lines are routed by their first character, and a line starting with
					// neither U nor B is dropped.
					if(line.charAt(0) == 'U'){
						this.unigrams.add(line);
					}else if(line.charAt(0) == 'B'){
						this.bigrams.add(line);
					}
				}
			}
		
			// get features
			while(true){
				line = reader.readLine().trim();
				if(line.isEmpty()){
					break;
				}else{
					parse = new StringTokenizer(line, " ");
					// Only the first two space-separated tokens are used, e.g. "12 U00:x" becomes
					// Feature(12, "U00:x"); any further tokens are ignored.
					int indexFeature = Integer.parseInt(parse.nextToken()); 
					String value=parse.nextToken();
					this.features.add(new Feature(indexFeature, value));
				}
			}
		
			// Sorting moves the list away from file order; with duplicate strings, binary search
			// may return any one of them.
			Collections.sort(features);
		
			// get alpha value
			while(true){
				line = reader.readLine();
				// Alphas end at end of file or at an empty line; these lines are not trimmed, so a
				// whitespace-only line reaches parseDouble and throws.
				if(line==null || line.isEmpty()){
					break;
				}else{
					this.alphas.add(Double.parseDouble(line));
				}
			}
		
		} finally {
			// Closing the BufferedReader also closes the FileReader, and this runs even when
			// parsing throws.
			reader.close();
		}
	}
	
	public int getFeatureId(String value){
		// The probe's -1 index does not matter because compareTo looks only at the string; a
		// string absent from the list gives a negative insertion point, so the method returns -1.
		int index = Collections.binarySearch(this.features, new Feature(value));
		if(index<0){
			return -1;
		}else{
			return this.features.get(index).getIndexFeature();
		}
	}
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getCostFactor() {
		return costFactor;
	}
	public void setCostFactor(int costFactor) {
		this.costFactor = costFactor;
	}
	public int getMaxId() {
		return maxId;
	}
	public void setMaxId(int maxId) {
		this.maxId = maxId;
	}
	public int getNumberOfFeature() {
		return numberOfFeature;
	}
	public void setNumberOfFeature(int numberOfFeature) {
		this.numberOfFeature = numberOfFeature;
	}
	
	public String getLabels(int index) {
		return labels.get(index);
	}

	public int getNumberOfUnigram(){
		return this.unigrams.size();
	}
	
	public int getNumberOfBigram(){
		return this.bigrams.size();
	}
	
	public String getUnigramTemplate(int index) {
		return unigrams.get(index);
	}

	public String getBigramTemplate(int index) {
		return bigrams.get(index);
	}

	public int getNumberOfLabels() {
		return labels.size();
	}
	
	public double getAlphaBasedOnIndex(int index){
		return alphas.get(index);
	}

	
	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<String> getUnigrams() {
		return unigrams;
	}

	public void setUnigrams(List<String> unigrams) {
		this.unigrams = unigrams;
	}

	public List<String> getBigrams() {
		return bigrams;
	}

	public void setBigrams(List<String> bigrams) {
		this.bigrams = bigrams;
	}

	public List<Feature> getFeatures() {
		return features;
	}

	/**
	 * getFeatureId assumes this list is sorted by string, so any list set here must already be
	 * sorted.
	 */
	public void setFeatures(List<Feature> features) {
		this.features = features;
	}

	public List<Double> getAlphas() {
		return alphas;
	}

	public void setAlphas(List<Double> alphas) {
		this.alphas = alphas;
	}
}
