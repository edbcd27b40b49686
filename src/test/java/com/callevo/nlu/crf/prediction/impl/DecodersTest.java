/*
 * Runs the three decoders over the sample model and utterance, and over small models written by
 * TestModels, checking that they agree on labels. A beam as wide as the label set keeps every
 * node, so it must match both Viterbi decoders. Also checks the index results, the displayed rows,
 * and the printed graph and best-cost tables, which are captured from standard output.
 */
package com.callevo.nlu.crf.prediction.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevo.nlu.crf.model.Model;
import com.callevo.nlu.crf.prediction.CRFPredictor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DecodersTest {

	@TempDir
	File dir;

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
		// An utterance with no rows yields null, not an empty list.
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

	/**
	 * Width is set to the model's label count, so the beam drops nothing and must give the same
	 * labels as the two Viterbi decoders.
	 */
	private static void assertEveryDecoder(List<String> expected, Model model, List<String> rows) {
		assertEquals(expected, new CRFPredictViterbi().parser(model, rows));
		assertEquals(expected, new CRFPredictViterbiModified().parser(model, rows));
		CRFPredictBeamSearch beam = new CRFPredictBeamSearch();
		beam.setBeamWidth(model.getNumberOfLabels());
		assertEquals(expected, beam.parser(model, rows));
	}

	@Test
	public void tokenWithNoKnownFeatureGetsItsOwnLabel() throws Exception {
		// Neither U00:xyzzy nor U01:qqq is known, so "qqq" is labelled by its transitions alone.
		Model model = TestModels.write(dir, "O;CITY", "U00:%x[-1,0];U01:%x[0,0];B", "0 B;4 U00:fly;6 U01:fly;8 U01:london",
				0.1, 0, 0.3, -0.6, -0.2, 0.4, 1, -1, -1, 2);
		assertEveryDecoder(TestModels.rows("O", "CITY", "O", "CITY"), model, TestModels.rows("fly", "xyzzy", "qqq", "london"));
	}

	@Test
	public void modelWithoutBigramTemplateTags() throws Exception {
		// With no bigram template there are no transition weights, so each token takes its best
		// label alone: xyzzy gets U00:fly, -0.2 for O and 0.4 for CITY, so CITY; london gets
		// U01:london, -1 and 2, so CITY.
		Model model = TestModels.write(dir, "O;CITY", "U00:%x[-1,0];U01:%x[0,0]", "0 U00:fly;2 U01:fly;4 U01:london",
				-0.2, 0.4, 1, -1, -1, 2);
		assertEveryDecoder(TestModels.rows("O", "CITY", "CITY"), model, TestModels.rows("fly", "xyzzy", "london"));
	}

	@Test
	public void resultsOfBothViterbiDecoders() throws Exception {
		CRFPredictViterbi viterbi = new CRFPredictViterbi();
		viterbi.parser(model(), utterance());
		// Indices follow the model's label order O, CITY, DAY, so 1 is CITY and 2 is DAY.
		assertEquals(Arrays.asList(0, 0, 1, 0, 2), viterbi.getResult());
		assertEquals(EXPECTED, viterbi.getLabel());
		assertEquals("london\tNNP", viterbi.getObservation(2));

		CRFPredictViterbiModified modified = new CRFPredictViterbiModified();
		modified.parser(model(), utterance());
		assertEquals(Arrays.asList(0, 0, 1, 0, 2), modified.getResult());
		assertEquals(EXPECTED, modified.getLabel());
		assertEquals("london\tNNP", modified.getObservation(2));
		assertEquals(Arrays.asList("fly\tVB\tO", "to\tTO\tO", "london\tNNP\tCITY", "on\tIN\tO", "monday\tNNP\tDAY"),
				modified.displayResult());
	}

	@Test
	public void printOutsHaveOneRowAToken() throws Exception {
		CRFPredictBeamSearch beam = new CRFPredictBeamSearch();
		beam.setBeamWidth(2);
		// A beam of 2, narrower than the three labels, still prints the same tables here as the
		// Viterbi decoders.
		for (CRFPredictor decoder : new CRFPredictor[] { new CRFPredictViterbi(), new CRFPredictViterbiModified(), beam }) {
			decoder.parser(model(), utterance());
			String[] graph = printed(decoder, true);
			// One header line plus one line per token of the five-token utterance.
			assertEquals(6, graph.length);
			assertEquals("node cost", graph[0]);
			assertTrue(graph[3].startsWith("2: -2.000000\t 4.000000\t 0.000000"), graph[3]);
			String[] best = printed(decoder, false);
			assertEquals(7, best.length);
			assertTrue(best[3].startsWith("1:\t3.200000(O)"), best[3]);
			assertTrue(best[5].startsWith("3:\t8.600000(CITY)"), best[5]);
		}
	}

	private static String[] printed(CRFPredictor decoder, boolean graph) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output goes into a byte buffer and standard output is restored in finally, so a failing
		// print cannot leave it redirected for later tests.
		System.setOut(new PrintStream(bytes));
		try {
			if (graph) {
				decoder.printGraph();
			} else {
				decoder.printBestCosts();
			}
		} finally {
			System.setOut(out);
		}
		return bytes.toString().split("\n");
	}
}
