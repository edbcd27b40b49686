/*
 * Contract shared by the decoders: parser maps a model and feature strings to result strings, and
 * two print hooks expose state.
 */
package com.callevo.nlu.crf.prediction;

import com.callevo.nlu.crf.model.Model;

import java.util.List;

public interface CRFPredictor {

	public List<String> parser(Model model, List<String> utteranceFeatures);
	
	public void printGraph();
	
	public void printBestCosts();
	
}
