package com.callevo.nlu.crf.prediction.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callevo.nlu.crf.model.Model;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BeamSearchTest {

	@TempDir
	File dir;

	private static List<String> beam(Model model, int width, List<String> rows) {
		CRFPredictBeamSearch beam = new CRFPredictBeamSearch();
		beam.setBeamWidth(width);
		return beam.parser(model, rows);
	}

	@Test
	public void oneTokenGetsItsBestLabel() throws Exception {
		assertEquals(TestModels.rows("CITY"), beam(new Model("example/model.txt"), 3, TestModels.rows("london\tNNP")));
	}

	@Test
	public void pathScoresBelowZeroKeepOneLabelAToken() throws Exception {
		// Every transition weighs -1; "a" scores -1 as O and -2 as CITY.
		Model model = TestModels.write(dir, "O;CITY", "U00:%x[0,0];B", "0 B;4 U00:a", -1, -1, -1, -1, -1, -2);
		assertEquals(TestModels.rows("O", "O"), beam(model, 2, TestModels.rows("a", "a")));
	}

	@Test
	public void widthOfTheLabelCountGivesViterbisLabels() throws Exception {
		// CITY after CITY gains 1, so the later left node CITY raises both right nodes.
		Model model = TestModels.write(dir, "O;CITY", "U00:%x[0,0];B", "0 B;4 U00:a;6 U00:b", 0, 0, 0, 1, 1, 3, 0, 0);
		List<String> rows = TestModels.rows("a", "b");
		assertEquals(TestModels.rows("CITY", "CITY"), new CRFPredictViterbi().parser(model, rows));
		assertEquals(TestModels.rows("CITY", "CITY"), beam(model, 2, rows));
	}

	@Test
	public void narrowBeamKeepsTheBestNodes() throws Exception {
		// After "b" the nodes score X 6, Y 7, Z 8; a beam of 2 keeps Y and Z, and Y then X gains 5.
		Model model = TestModels.write(dir, "X;Y;Z", "U00:%x[0,0];B", "0 B;9 U00:a;12 U00:b;15 U00:c",
				0, 0, 0, 5, 0, 0, 0, 0, 0, 5, -5, -5, 1, 2, 3, 0, 0, 0);
		assertEquals(TestModels.rows("X", "Y", "X"), beam(model, 2, TestModels.rows("a", "b", "c")));
	}
}
