/*
 * Walks the n-best sequences of CRFPredictViterbiModified after a parse. initNbest is called once
 * before browsing. Each browsedResult call that returns true then exposes the next-best sequence
 * through getLabel and getResult.
 */
package com.callevo.nlu.crf.prediction.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevo.nlu.crf.model.Model;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class NbestTest {

	@Test
	public void browsesTheBestThenTheSecondBestSequence() throws Exception {
		CRFPredictViterbiModified decoder = new CRFPredictViterbiModified();
		decoder.parser(new Model("example/model.txt"), Files.readAllLines(Paths.get("example/utterance.txt")));
		decoder.initNbest();
		assertTrue(decoder.browsedResult());
		assertEquals(TestModels.rows("O", "O", "CITY", "O", "DAY"), decoder.getLabel());
		// Scores 10.3 against the best 13.0.
		assertTrue(decoder.browsedResult());
		assertEquals(TestModels.rows("O", "DAY", "CITY", "O", "DAY"), decoder.getLabel());
		assertEquals(Arrays.asList(0, 2, 1, 0, 2), decoder.getResult());
	}

	@Test
	public void oneTokenGivesOneSequenceALabel() throws Exception {
		// One token with three labels has exactly three sequences, ordered CITY, DAY, O by score;
		// the fourth browsedResult call returns false.
		CRFPredictViterbiModified decoder = new CRFPredictViterbiModified();
		decoder.parser(new Model("example/model.txt"), TestModels.rows("london\tNNP"));
		decoder.initNbest();
		for (String label : new String[] { "CITY", "DAY", "O" }) {
			assertTrue(decoder.browsedResult());
			assertEquals(TestModels.rows(label), decoder.getLabel());
		}
		assertFalse(decoder.browsedResult());
	}
}
