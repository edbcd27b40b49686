/*
 * Tags a file of utterance rows with a CRF model from the command line and prints each row, a tab,
 * then its label. The model path comes first and the rows file second; an optional algorithm name,
 * and after it a beam width, picks the decoder.
 */
import com.callevo.nlu.crf.model.Model;
import com.callevo.nlu.crf.prediction.CRFPredict;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Tags an utterance file: TagExample model.txt utterance.txt [VITERBI|VITERBI_MOD|BEAM_SEARCH [beamwidth]]
 */
public class TagExample {

	public static void main(String[] args) throws Exception {
		List<String> rows = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
		CRFPredict predict = new CRFPredict();
		predict.setModel(new Model(args[0]));
		predict.setUtteranceFeatures(rows);
		if (args.length > 3) {
			predict.setAlgorithm(CRFPredict.Algorithm.valueOf(args[2]), Integer.parseInt(args[3]));
		} else if (args.length > 2) {
			predict.setAlgorithm(CRFPredict.Algorithm.valueOf(args[2]));
		}
		List<String> labels = predict.parser();
		for (int i = 0; i < rows.size(); i++) {
			System.out.println(rows.get(i) + "\t" + labels.get(i));
		}
	}
}
