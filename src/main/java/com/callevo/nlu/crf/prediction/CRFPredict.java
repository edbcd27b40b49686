/*
 * Selects a decoder. Callers set the model, the algorithm (with a beam width for beam search) and
 * the feature strings. parser then builds a new predictor on each call and passes it the stored
 * model and features.
 */
package com.callevo.nlu.crf.prediction;

import com.callevo.nlu.crf.model.Model;
import com.callevo.nlu.crf.prediction.impl.CRFPredictBeamSearch;
import com.callevo.nlu.crf.prediction.impl.CRFPredictViterbi;
import com.callevo.nlu.crf.prediction.impl.CRFPredictViterbiModified;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRFPredict {
	
	protected static final Logger logger = LoggerFactory.getLogger(CRFPredict.class.getName());
	
	public static enum Algorithm {
		VITERBI,
		VITERBI_MOD,
		BEAM_SEARCH
	}
	
	private Model model;
	private Algorithm algorithm;
	/**
	 * This is read only when the algorithm is BEAM_SEARCH, and it stays 0 if it is never set.
	 */
	private int beamwidth;
	private List<String> utteranceFeatures;
	
	public void setModel(Model model) {
		this.model = model;
	}
	
	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	public int getBeamwidth() {
		return beamwidth;
	}

	public void setBeamwidth(int beamwidth) {
		this.beamwidth = beamwidth;
	}
	
	public void setAlgorithm(Algorithm algorithm, int beamwidth) {
		this.algorithm = algorithm;
		this.beamwidth = beamwidth;
	}
	
	public void setUtteranceFeatures(List<String> utteranceFeatures) {
		this.utteranceFeatures = utteranceFeatures;
	}
	
	/**
	 * Replaces the stored list rather than adding to it.
	 */
	public void addFeature(List<String> utteranceFeatures) {
		setUtteranceFeatures(utteranceFeatures);
	}

	public List<String> parser(){
		
		if(this.algorithm==null){
			// A null algorithm is replaced for good, so later getAlgorithm calls return VITERBI.
			this.algorithm = Algorithm.VITERBI;
		}
		
		CRFPredictor predictor;
		
		switch(this.algorithm) { 
	        case VITERBI:
	        	predictor = new CRFPredictViterbi();
	        	break;
	        case VITERBI_MOD:
	        	predictor = new CRFPredictViterbiModified();
	        	break;
	        case BEAM_SEARCH:
	        	CRFPredictBeamSearch beamSearch = new CRFPredictBeamSearch();
	        	beamSearch.setBeamWidth(this.beamwidth);
	        	predictor = beamSearch;
	        	break;    	
	        default: 
	            // Reached only by an Algorithm constant that has no case here, and it returns null
	            // instead of a result.
	            return null;
	    } 
        
		return predictor.parser(this.model, this.utteranceFeatures);
	}
}
