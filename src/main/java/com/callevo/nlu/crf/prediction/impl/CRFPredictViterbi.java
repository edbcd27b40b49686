/*
 * Tags a sequence of tab-separated observation rows with a CRF model by Viterbi decoding over
 * every label at every position. parser clears and refills the instance lists, then runs
 * buildFeature, buildGraph, rebuildFeature and viterbi in that order. Feature ids per word come
 * from the model's templates. The graph links each node to all nodes of the previous column, and
 * node and path costs are sums of model weights. viterbi keeps for each node the predecessor with
 * the highest total and traces the winning last-column node back into resultId, which getResult,
 * getLabel and parser's return value read.
 */
package com.callevo.nlu.crf.prediction.impl;

import com.callevo.nlu.crf.graph.Node;
import com.callevo.nlu.crf.graph.Path;
import com.callevo.nlu.crf.model.Model;
import com.callevo.nlu.crf.prediction.CRFPredictor;
import com.callevo.nlu.crf.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRFPredictViterbi implements Serializable, CRFPredictor {

	private static final long serialVersionUID = 6116990875555739634L;
	
	protected Logger logger = LoggerFactory.getLogger(CRFPredictViterbi.class);

	private List<List<String>> observationsList = new ArrayList<List<String>>();
	private List<List<Integer>> unigramIndexList = new ArrayList<List<Integer>>();
	private List<List<Integer>> bigramIndexList = new ArrayList<List<Integer>>();
	/**
	 * Predicted label index per word, filled by viterbi's backtrack and cleared at the start of
	 * each parser call.
	 */
	private List<Integer> resultId = new ArrayList<Integer>();

	private Model model;

	/**
	 * graph[i][j] is the node for word i with label j.
	 */
	private Node[][] graph;

	private static final String TAB_CHARACTER = "\t";
	private static final String SLASH_CHARACTER = "/";

    
	@Override
	public List<String> parser(Model model, List<String> observations ) {
		this.model = model;
		// Clears everything left by the previous sequence, including resultId, before refilling
		// observationsList.
		addFeature(observations);
		return parser();
	}
	
	private void addFeature(List<String> observations) {

		observationsList.clear();
		unigramIndexList.clear();
		bigramIndexList.clear();
		resultId.clear();

		int obserSize = observations.size();
		
		for (int i = 0; i < obserSize; i++) {
			String[] splitString = observations.get(i).split(TAB_CHARACTER);
			List<String> row = new ArrayList<String>(Arrays.asList(splitString));
			this.observationsList.add(row);
		}
	}

	private List<String> parser() {
		
		int obserSize = observationsList.size();

		// An empty sequence returns null rather than an empty list, and the graph from an earlier
		// call is kept.
		if (obserSize == 0)
			return null;

		// Order matters: costs need both feature ids and graph nodes, and viterbi needs the costs.
		buildFeature();
		buildGraph();
		rebuildFeature();
		viterbi();

		List<String> labels = new ArrayList<String>();

		for (int i = 0; i < obserSize; i++) {
			labels.add(model.getLabels(resultId.get(i)));
		}
		
		return labels;
	}

	private void buildFeature() {

		int sizeOfUnigram = model.getNumberOfUnigram();
		int sizeOfObservation = observationsList.size();
		// Every word gets its own list, empty when the model knows none of its features.
		for (int i = 0; i < sizeOfObservation; i++) {
			List<Integer> idList = new ArrayList<Integer>();
			for (int j = 0; j < sizeOfUnigram; j++) {
				String valueBasedOnUnigram = getFeatureValue(i, model.getUnigramTemplate(j));				
				int index = model.getFeatureId(valueBasedOnUnigram);
				if (index != -1) {
					idList.add(index);
				}
			}
			unigramIndexList.add(idList);
		}

		int sizeOfBigram = model.getNumberOfBigram();
		for (int i = 0; i < sizeOfObservation; i++) {
			List<Integer> idList = new ArrayList<Integer>();
			for (int j = 0; j < sizeOfBigram; j++) {
				String valueBasedOnBigram = getFeatureValue(i, model.getBigramTemplate(j));
				int index = model.getFeatureId(valueBasedOnBigram);
				if (index != -1) {
					idList.add(index);
				}
			}
			bigramIndexList.add(idList);
		}
	}

	private void buildGraph() {

		int sizeOfObservation = observationsList.size();
		graph = new Node[sizeOfObservation][model.getNumberOfLabels()];
		int sizeOfLabelNumber = model.getNumberOfLabels();
		// add node into graph
		for (int i = 0; i < sizeOfObservation; i++) {
			for (int j = 0; j < sizeOfLabelNumber; j++) {
				List<Path> leftPath = new ArrayList<Path>();
				Node node = new Node(i, j);
				// Left path k is built from graph[i - 1][k], so a path's list position equals the
				// previous label; viterbi relies on this to pair path k with node k.
				if (i > 0) {// add the n left directed path of node
					for (int k = 0; k < sizeOfLabelNumber; k++) {
						leftPath.add(new Path(graph[i - 1][k]));
					}
				}
				node.setLeftPaths(leftPath);
				graph[i][j] = node;

			}
		}

	}

	private void rebuildFeature() {

		int sizeOfLabelNumber = model.getNumberOfLabels();
		int sizeOfObservationsList = observationsList.size();

		for (int i = 0; i < sizeOfObservationsList; i++) {
			for (int j = 0; j < sizeOfLabelNumber; j++) {
				double cost_state = 0;
				for (int k = 0; k < unigramIndexList.get(i).size(); k++) {
					// Unigram weight index is feature id plus label, e.g. id 40 with label 3 reads
					// the weight at 43.
					int alphaIndex = unigramIndexList.get(i).get(k) + j;
					cost_state += model.getAlphaBasedOnIndex(alphaIndex);
				}
				graph[i][j].setCostState(cost_state);

				if (i > 0) {
					List<Path> leftPaths = graph[i][j].getLeftPaths();
					for (int m = 0; m < leftPaths.size(); m++) {
						double cost_transition = 0;
						Path path = leftPaths.get(m);
						for (int n = 0; n < bigramIndexList.get(i).size(); n++) {
							// One labels-by-labels block per bigram feature, one row per left
							// label: with 4 labels, id 200, left label 2 and label 1, the index is
							// 200 + 8 + 1 = 209.
							int betaIndex = bigramIndexList.get(i).get(n)
									+ (path.getLeftNode().getIndexLabel()) * sizeOfLabelNumber + j;
							cost_transition += model.getAlphaBasedOnIndex(betaIndex);
						}
						path.setCostTransition(cost_transition);
					}
				}

			}
		}
	}

	private void viterbi() {

		int sizeOfObservationsList = observationsList.size();
		int sizeOfLabelNumber = model.getNumberOfLabels();

		for (int i = 0; i < sizeOfObservationsList; i++) {
			for (int j = 0; j < sizeOfLabelNumber; j++) {
				// For the first node, there is no edge;
				double bestCost = -1E37;
				Node prevNode = null;
				List<Path> path = graph[i][j].getLeftPaths();
				int pathSize = path.size();

				// At word 0 the left-path list is empty, so the loop is skipped and graph[i - 1]
				// is never read; later, ties keep the lower-indexed predecessor because the
				// comparison is strict.
				for (int k = 0; k < pathSize; k++) {// k :the left node
					double cost = graph[i - 1][k].getBestCost() + path.get(k).getCostTransition()+graph[i][j].getCostState();
					if (cost > bestCost) {
						bestCost = cost;
						prevNode = path.get(k).getLeftNode();
					}
				}
				graph[i][j].setPrevNode(prevNode);

				// With no chosen predecessor, as for every first-column node, the score is the
				// node's own state cost.
				graph[i][j].setBestCost((prevNode != null) ? bestCost : graph[i][j].getCostState());

			}
		}

		double bestCost = -1E37;
		Node bestNode = null;

		int indexOfLastNode = sizeOfObservationsList - 1;

		// Strict comparison: on equal totals the lowest label index wins.
		for (int i = 0; i < sizeOfLabelNumber; i++) {
			if (bestCost < graph[indexOfLastNode][i].getBestCost()) {
				bestCost = graph[indexOfLastNode][i].getBestCost();
				bestNode = graph[indexOfLastNode][i];
			}
		}

		// Prepending while walking prevNode links leaves resultId in word order.
		for (Node node = bestNode; node != null; node = node.getPrevNode()) {
			resultId.add(0,node.getIndexLabel());
		}

	}

	public List<Integer> getResult() {
		// Returns the internal list itself, so the next parser call clears and refills what a
		// caller holds.
		return this.resultId;
	}

	private String getFeatureValue(int currentPosition, String template) {

		// Digits are split out by the delimiter set: a template "U01:%x[-1,0]" gives prefix "U01",
		// then offset -1 and column 0.
		StringTokenizer token = new StringTokenizer(template, ":%/x,[]");
		String prefix = token.nextToken();
		String suffix = "";
		while (token.hasMoreTokens()) {
			int pos = Integer.parseInt(token.nextToken());
			int column = Integer.parseInt(token.nextToken());
			if (pos < 0) {
				if (!suffix.isEmpty())
					suffix += SLASH_CHARACTER;

				int currentRow = currentPosition - Math.abs(pos);

				if (currentRow < 0) {
					// Rows before the start map to BOS entries: one word back from position 0
					// gives row -1 and BOS[0].
					suffix += Utils.BOS[Math.abs(currentRow + 1)];
				} else {
					suffix += observationsList.get(currentRow).get(column);

				}
			} else {

				if (!suffix.isEmpty())
					suffix += SLASH_CHARACTER;

				if (currentPosition + pos > observationsList.size() - 1) {
					// Rows past the end map to EOS entries: with 3 words, offset 1 at position 2
					// reaches index 3 and EOS[0].
					suffix += Utils.EOS[currentPosition + pos - observationsList.size()];
				} else {
					suffix += observationsList.get(currentPosition + pos).get(column);

				}

			}

		}

		// Pairs are joined with "/", and a template with no pairs yields its prefix alone.
		return suffix.isEmpty() ? prefix : prefix + ":" + suffix;

	}

	public List<String> getLabel() {
		// Reads one resultId entry per observation row, so it needs a completed non-empty parser
		// call.
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < observationsList.size(); i++) {
			labels.add(model.getLabels(resultId.get(i)));
		}
		return labels;
	}

	public String getObservation(int index) {
		// Rebuilds the original observation line by joining its columns with tabs.
		return StringUtils.join(observationsList.get(index), TAB_CHARACTER);

	}
	
	
	@Override
	public void printBestCosts() {
		System.out.format("best path cost\n");
		System.out.format("\t");
		for (int j = 0; j < model.getLabels().size(); j++) {

			// Pads each label header by length, with fewer tabs for longer labels, to roughly
			// align the columns.
			System.out.format("%s%s", model.getLabels(j), model.getLabels(j).length() < 8 ? "\t\t\t"
					: model.getLabels(j).length() < 16 ? "\t\t" : model.getLabels(j).length() < 24 ? "\t" : " ");
		}
		System.out.format("\n");
		
		for (int i = 0; i < observationsList.size(); i++) {
			System.out.format("%d:\t", i);
			for (int j = 0; j < model.getLabels().size(); j++) {
				String bestnode = "\t";
				if (i > 0) {
					// Columns after the first show the chosen predecessor's label, cut to 8
					// characters.
					bestnode = model.getLabels(graph[i][j].getPrevNode().getIndexLabel());
					if (bestnode.length() > 8) {
						bestnode = bestnode.substring(0, 8);
					}
					bestnode = "(" + bestnode + ")";
				}
				System.out.format("%2.6f%s\t", graph[i][j].getBestCost(), bestnode);
			}
			System.out.format("\n");
		}
	}
   
	@Override
	public void  printGraph() {
		System.out.format("node cost\n");
		for (int i = 0; i <  observationsList.size(); i++) {
			System.out.format("%d: ", i);
			for (int j = 0; j < model.getLabels().size(); j++) {
				// Prints only state costs; the transition costs stored on paths are not shown.
				System.out.format("%f\t ", graph[i][j].getCostState());
			}
			System.out.format("\n");
		}
	}
	
	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}
	
}
