package com.callevo.nlu.crf.prediction.impl;

import com.callevo.nlu.crf.model.Model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Writes small models in the text format that Model.loadModel reads.
 */
final class TestModels {

	private TestModels() {
	}

	/**
	 * Labels, templates and "<id> <value>" feature lines are separated by ';'; the weights follow
	 * in id order.
	 */
	static Model write(File dir, String labels, String templates, String features, double... weights) throws IOException {
		StringBuilder text = new StringBuilder("version: 1\ncostFactor: 1\nmaxId: " + weights.length + "\nnumberOfFeature: 0\n\n");
		for (String section : new String[] { labels, templates, features }) {
			text.append(section.replace(';', '\n')).append("\n\n");
		}
		for (double weight : weights) {
			text.append(weight).append('\n');
		}
		File file = new File(dir, "model.txt");
		Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
		return new Model(file.getPath());
	}

	static List<String> rows(String... rows) {
		return Arrays.asList(rows);
	}
}
