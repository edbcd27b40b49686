package com.callevo.nlu.crf.prediction.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callevo.nlu.crf.model.Model;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DecodersTest {

	private static final List<String> EXPECTED = Arrays.asList("O", "O", "CITY", "O", "DAY");

	private static Model model() throws Exception {
		return new Model("example/model.txt");
	}

	private static List<String> utterance() throws Exception {
		return Files.readAllLines(Paths.get("example/utterance.txt"));
	}

	@Test
	public void viterbiTagsTheExample() throws Exception {
		CRFPredictViterbi viterbi = new CRFPredictViterbi();
		assertEquals(EXPECTED, viterbi.parser(model(), utterance()));
		assertNull(viterbi.parser(model(), new ArrayList<String>()));
	}

	@Test
	public void viterbiModifiedTagsTheExample() throws Exception {
		assertEquals(EXPECTED, new CRFPredictViterbiModified().parser(model(), utterance()));
	}

	@Test
	public void beamSearchAsWideAsTheLabelsTagsTheExample() throws Exception {
		CRFPredictBeamSearch beam = new CRFPredictBeamSearch();
		beam.setBeamWidth(3);
		assertEquals(EXPECTED, beam.parser(model(), utterance()));
	}
}
