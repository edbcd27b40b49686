/*
 * Tags the sample utterance through CRFPredict with only a model and feature rows set, and checks
 * the labels and that the decoder choice stays VITERBI when no algorithm is given.
 */
package com.callevo.nlu.crf.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callevo.nlu.crf.model.Model;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class CRFPredictTest {

	@Test
	public void tagsWithViterbiWhenNoAlgorithmIsSet() throws Exception {
		CRFPredict predict = new CRFPredict();
		predict.setModel(new Model("example/model.txt"));
		predict.addFeature(Files.readAllLines(Paths.get("example/utterance.txt")));
		assertEquals(Arrays.asList("O", "O", "CITY", "O", "DAY"), predict.parser());
		assertEquals(CRFPredict.Algorithm.VITERBI, predict.getAlgorithm());
	}
}
