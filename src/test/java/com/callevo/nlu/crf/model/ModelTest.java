/*
 * Loads the sample model file and checks what it holds: labels in file order, templates split into
 * unigram and bigram lists, feature ids looked up by string, and the weight list.
 */
package com.callevo.nlu.crf.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ModelTest {

	@Test
	public void loadsLabelsTemplatesFeaturesAndWeights() throws IOException {
		Model model = new Model("example/model.txt");
		assertEquals(Arrays.asList("O", "CITY", "DAY"), model.getLabels());
		assertEquals(Arrays.asList("U00:%x[-1,0]", "U01:%x[0,0]", "U02:%x[1,0]", "U03:%x[0,1]"), model.getUnigrams());
		assertEquals(Arrays.asList("B"), model.getBigrams());
		assertEquals(21, model.getFeatureId("U01:london"));
		// A feature string absent from the model yields -1 rather than an exception.
		assertEquals(-1, model.getFeatureId("U01:paris"));
		assertEquals(42, model.getAlphas().size());
	}

	@Test
	public void missingFileThrows() {
		assertThrows(IOException.class, () -> new Model("example/no-such-model.txt"));
	}
}
