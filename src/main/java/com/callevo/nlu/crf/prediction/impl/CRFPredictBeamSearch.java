/*
 * Tags a sequence of tab-separated observation rows with a CRF model using beam search. parser
 * splits each row into columns and expands the model's unigram and bigram templates into feature
 * ids per word. It then builds a grid of nodes whose costs are sums of model weights for those
 * ids. beamSearch scores paths column by column, and only the beamWidth highest-scoring nodes of a
 * column serve as predecessors for the next one. The best last-column node is followed back
 * through bestNode links to give one tag per word, which parser maps to label strings; the grid,
 * feature lists and observations are overwritten by each call and read by the print methods.
 */
package com.callevo.nlu.crf.prediction.impl;

import com.callevo.nlu.crf.model.Model;
import com.callevo.nlu.crf.prediction.CRFPredictor;
import com.callevo.nlu.crf.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRFPredictBeamSearch implements Serializable , CRFPredictor {
	
	private static final long serialVersionUID = 6116990875555739634L;
	
	protected Logger logger = LoggerFactory.getLogger(CRFPredictBeamSearch.class);

	/**
	 * One cell of the tagging grid; its constructor reads unigramIndexList through nodeCost, so
	 * nodes can only be built after buildFeatures has filled that word's list.
	 */
	private class Node {
		public int tag; // [ 0, num of tags - 1 ]
		public double cost; // node cost
		public double bestPathCost; // total cost of best path ending at this
									// node
		public Node bestNode; // pointer to the best node before this node

		public Node(int i, int j) {
			tag = j;
			cost = nodeCost(i, j);
			// Starts as the node's own cost; beamSearch replaces it with a full path score once
			// the node gets a predecessor, while first-column nodes keep it.
			bestPathCost = cost;
		}
	}

	/**
	 * Each row holds the tab-split columns of one observation; getFeatureValue indexes it by row
	 * and column.
	 */
	private List<List<String>> observationsList= new ArrayList<List<String>>();
	/**
	 * Per word, base offsets into the model's weight array; nodeCost and edgeCost add the tag
	 * terms to them.
	 */
	private List<List<Integer>> unigramIndexList= new ArrayList<List<Integer>>();
	private List<List<Integer>> bigramIndexList= new ArrayList<List<Integer>>();
	
	private Model model;

	private int beamWidth;

	private int numWords;
	private int numTags;
	private Node[][] nodes;

	private List<Integer> predictedTags;
	
	private static final String TAB_CHARACTER = "\t";
	private static final String SLASH_CHARACTER = "/";

	@Override
	public List<String> parser(Model model, List<String> observations){
		observationsList.clear();
		unigramIndexList.clear();
		bigramIndexList.clear();
		//add features
		for (String observation : observations) {
			String[] splitString = observation.split(TAB_CHARACTER);
			List<String> row = new ArrayList<String>(Arrays.asList(splitString));
			this.observationsList.add(row);
		}
		this.model = model;
		this.numWords = observations.size();
		this.numTags = model.getLabels().size();
		// Caps the beam at the label count, e.g. a width of 10 with 4 labels gives 4.
		this.beamWidth = Math.min(beamWidth, numTags);

		// Feature ids must exist before the grid is built, since each Node computes its cost in
		// its constructor.
		buildFeatures();

		nodes = new Node[numWords][numTags];
		for (int w = 0; w < numWords; w++) {
			for (int l = 0; l < numTags; l++) {
				nodes[w][l] = new Node(w, l);
			}
		}

		beamSearch();

		List<String> strTags = new ArrayList<String>();
		for (int l : predictedTags) {
			strTags.add(model.getLabels(l));
		}
		return strTags;
	}

	private void buildFeatures() {
		int sizeOfUnigram = model.getNumberOfUnigram();
		// Every word gets its own list, empty when the model knows none of its features.
		for (int i = 0; i < numWords; i++) {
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
		for (int i = 0; i < numWords; i++) {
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

	private double nodeCost(int i, int j) {
		double cost = 0;
		// Weight index is feature id plus tag: feature id 100 with tag 2 adds the weight at 102. A
		// word with no known features costs 0.
		for (int featureId : unigramIndexList.get(i)) {
			int alphaIndex = featureId + j;
			cost += model.getAlphaBasedOnIndex(alphaIndex);
		}
		return cost;
	}

	private double edgeCost(int i, int j, int k) {
		double cost = 0;
		for (int featureId : bigramIndexList.get(i)) {
			// Bigram weights form a numTags by numTags block per feature, one row per left tag:
			// with 3 tags, id 100, left tag 1 and right tag 2, the index is 100 + 3 + 2 = 105.
			int betaIndex = featureId + j * numTags + k;
			cost += model.getAlphaBasedOnIndex(betaIndex);
		}
		return cost;
	}

	private void beamSearch() {
		// Sized numTags, so every first-column node is kept as a start; later columns are cut to
		// beamWidth.
		FixedSizeNodePriorityQueue leftNodes = new FixedSizeNodePriorityQueue(numTags);
		for (Node first : nodes[0]) {
			leftNodes.add(first);
		}
		for (int w = 1; w < numWords; w++) {
			FixedSizeNodePriorityQueue rightNodes = new FixedSizeNodePriorityQueue(beamWidth);
			for (Node left : leftNodes) { //go across left nodes 
				for (Node right : nodes[w]) { //set right node
					// Only nodes that survived the previous column's beam are tried, so
					// right.bestPathCost is the best score over those predecessors.
					double newPathCost = left.bestPathCost + edgeCost(w, left.tag, right.tag) + right.cost;
					// Keeps the predecessor that gives the highest total score, whatever its sign.
					if (right.bestNode == null || right.bestPathCost < newPathCost) {
						right.bestPathCost = newPathCost;
						right.bestNode = left;
					}
				}
			}
			// A node is offered once, when its best predecessor is final.
			for (Node right : nodes[w]) {
				rightNodes.add(right);
			}
			leftNodes = rightNodes;
		}
		// only take the best node on the last column
		predictedTags = getMostLikelyTags(leftNodes.remove());
	}

	/**
	 * Keeps up to maxSize nodes with the highest bestPathCost in a min-heap, so the weakest kept
	 * node is always at the head.
	 */
	private class FixedSizeNodePriorityQueue implements Iterable<Node> {

		private PriorityQueue<Node> queue;
		private final int maxSize;

		public FixedSizeNodePriorityQueue(int n) {
			maxSize = n;
			// A lower bestPathCost sorts first, so peek gives the node that a full queue drops.
			queue = new PriorityQueue<Node>(n, new Comparator<Node>() {
				@Override
				public int compare(Node n1, Node n2) {
					return n1.bestPathCost < n2.bestPathCost ? -1 : 1;
				}
			});
		}

		public void add(Node node) {
			if (queue.size() < maxSize) {
				queue.add(node);
			} else if (queue.peek().bestPathCost < node.bestPathCost) {
				queue.poll();
				queue.add(node);
			}
		}

		/**
		 * Removes and returns the highest-scoring node.
		 */
		public Node remove() {
			// The heap orders only its minimum, so the maximum is found by a linear scan with the
			// same comparator.
			Node best = Collections.max(queue, queue.comparator());
			queue.remove(best);
			return best;
		}

		@Override
		public Iterator<Node> iterator() {
			// Iteration follows the heap's internal array order, not score order.
			return queue.iterator();
		}
	}

	private List<Integer> getMostLikelyTags(Node lastNode) {
		List<Integer> tags = new ArrayList<Integer>(numWords);
		// First-column nodes have no bestNode, so the walk stops there; prepending keeps the tags
		// in word order.
		for (; lastNode != null; lastNode = lastNode.bestNode) { 
			tags.add(0, lastNode.tag);
		}
		return tags;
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
					// gives row -1 and BOS[0], two back gives BOS[1].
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

		// Several offset/column pairs are joined with "/", and a template with no pairs yields its
		// prefix alone.
		return suffix.isEmpty() ? prefix : prefix + ":" + suffix;

	}

	@Override
	public void printBestCosts() {
		System.out.format("best path cost\n");
		System.out.format("\t");
		for (int j = 0; j < numTags; j++) {

			// Pads each label header by its length (under 8 chars three tabs, under 16 two, under
			// 24 one, else a space) to roughly align the columns.
			System.out.format("%s%s", model.getLabels(j), model.getLabels(j).length() < 8 ? "\t\t\t"
					: model.getLabels(j).length() < 16 ? "\t\t" : model.getLabels(j).length() < 24 ? "\t" : " ");
		}
		System.out.format("\n");

		for (int i = 0; i < numWords; i++) {
			System.out.format("%d:\t", i);
			for (int j = 0; j < numTags; j++) {
				String bestnode = "\t";
				if (i > 0) {
					// For every column after the first, the predecessor's label, cut to 8
					// characters, is printed beside the path score.
					bestnode = model.getLabels(nodes[i][j].bestNode.tag);
					if (bestnode.length() > 8) {
						bestnode = bestnode.substring(0, 8);
					}
					bestnode = "(" + bestnode + ")";
				}
				System.out.format("%2.6f%s\t", nodes[i][j].bestPathCost, bestnode);
			}

			System.out.format("\n");
		}
	}

	@Override
	public void printGraph() {
		System.out.format("node cost\n");
		for (int i = 0; i < numWords; i++) {
			System.out.format("%d: ", i);
			for (int j = 0; j < numTags; j++) {
				System.out.format("%f\t ", nodes[i][j].cost);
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

	public void setBeamWidth(int n)
	{
		// Read by the next parser call, which caps it at the label count.
		this.beamWidth = n;
	}
}
