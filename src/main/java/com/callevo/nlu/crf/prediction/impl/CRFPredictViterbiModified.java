package com.callevo.nlu.crf.prediction.impl;

import com.callevo.nlu.crf.graph.Node;
import com.callevo.nlu.crf.graph.Path;
import com.callevo.nlu.crf.model.Model;
import com.callevo.nlu.crf.nbest.Element;
import com.callevo.nlu.crf.prediction.CRFPredictor;
import com.callevo.nlu.crf.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRFPredictViterbiModified implements Serializable ,CRFPredictor{

	private static final long serialVersionUID = 6116990875555739634L;
	
	protected Logger logger = LoggerFactory.getLogger(CRFPredictViterbiModified.class);
	private List<List<String>> observationsList = new ArrayList<List<String>>();
	private List<List<Integer>> unigramIndexList = new ArrayList<List<Integer>>();
	private List<List<Integer>> bigramIndexList = new ArrayList<List<Integer>>();
	private List<Integer> resultId = new ArrayList<Integer>();
	private Node[][] graph;
	private Model model;
	// used for Nbest
	private PriorityQueue<Element> agenda;
	
	private static final String TAB_CHARACTER = "\t";
	private static final String SLASH_CHARACTER = "/";
	
	public CRFPredictViterbiModified() {

	}
	
	@Override
	public List<String> parser(Model model,  List<String> observations) {
		this.model = model;
		this.agenda   = new PriorityQueue<Element>(model.getLabels().size(),new Element());
		addFeature(observations);
		return parser();
	}
	
	public void addFeature(List<String> observations) {
		// All per-sentence state lives in these fields, so an instance handles one sentence at a
		// time.
		observationsList.clear();
		unigramIndexList.clear();
		bigramIndexList.clear();
		resultId.clear();
		for (int i = 0; i < observations.size(); i++) {
			// Each observation row is split on tabs into columns. Template column numbers index
			// into this list.
			String [] splitString = observations.get(i).split(TAB_CHARACTER);
			List<String> row = new ArrayList<String>(Arrays.asList(splitString));
			observationsList.add(row); 
		}
	}

	public List<String> parser() {
		// Empty input returns null, not an empty list.
		if (observationsList.size() == 0)  // for unfeatured text
			return null;

		// The graph must exist before rebuildFeature stores costs on its nodes and paths, and
		// those costs must be set before viterbi.
		buildFeature();
		buildGraph();
		rebuildFeature();
		viterbi();
		List<String> labels = new ArrayList<String> ();
		for (int i = 0; i < observationsList.size(); i++)
			labels.add(model.getLabels(resultId.get(i))); 
			
		return labels;
	}
	
	/** 
	 * Pre-calculate the feature indexes after unigram/bigram templates are applied
	 */
	public void buildFeature() {
		int sizeOfUnigram = model.getNumberOfUnigram();
		int sizeOfObservation = observationsList.size();
		// Every position gets its own list, empty when the model knows none of its features.
		for (int i = 0; i < sizeOfObservation; i++)  {
			List<Integer> idList = new ArrayList<Integer> ();
			
			for (int j = 0; j < sizeOfUnigram; j++) {
				String valueBasedOnUnigram = getFeatureValue(i, model.getUnigramTemplate(j));
				// Features the model does not know are dropped, so they add no weight.
				int index = model.getFeatureId(valueBasedOnUnigram); // retrieve index: -1 if not found
				if (index != -1) {
					idList.add(index);
				}
				
			}
			unigramIndexList.add(idList);
		}
			
		int sizeOfBigram = model.getNumberOfBigram();
		for (int i = 0; i < sizeOfObservation; i++)  {
			List<Integer> idList = new ArrayList<Integer> ();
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
	
	public void buildGraph() {
		int sizeOfObservation = observationsList.size();

		graph = new Node[sizeOfObservation][model.getNumberOfLabels()];
		
		// Build a node for each position's each label (e.g., O/I),
		// linked to every node of the previous position

		int sizeOfLabelNumber = model.getNumberOfLabels();
		for (int i = 0; i < sizeOfObservation; i++) {
			for (int j = 0; j < sizeOfLabelNumber; j++) { // for each position, one node per label
				List<Path> leftPath = new ArrayList<Path>(); // Viterbi algorithm to search for the best previous position
				Node node = new Node(i, j);
				if (i > 0) {
					for (int k = 0; k < sizeOfLabelNumber; k++) {
						// Left paths are added in label order, so path k always starts from
						// graph[i-1][k]. Viterbi relies on that when it pairs them.
						// The path is also a right path of its left node, which calcBeta sums over.
						Path path = new Path(graph[i - 1][k]);
						path.setRightNode(node);
						graph[i - 1][k].getRightPaths().add(path);
						leftPath.add(path);
					}
				}
				node.setLeftPaths(leftPath);
				graph[i][j] = node;
			}
		}
	}
	
	public void rebuildFeature () {
		// number of labels (e.g., I/O)
		int sizeOfLabelNumber = model.getNumberOfLabels();
		
		// real observations (for each complete document)
		int sizeOfObservationsList = observationsList.size();
		
		// Loop for the observations list
		for (int i = 0; i < sizeOfObservationsList; i++ ) {
			
			// Within each observation, loop for possible labels(e.g., I/O)
			for (int j = 0; j < sizeOfLabelNumber; j++) {
				
				// starting with 0 weight
				double cost_state = 0.0;
				for (int k = 0; k < unigramIndexList.get(i).size(); k++) {
					// Each unigram feature id starts a block of one weight per label, so the
					// weight for label j is id + j. For example, id 40 and label 2 read weight 42.
					int alphaIndex = unigramIndexList.get(i).get(k) + j;
					cost_state += model.getAlphaBasedOnIndex(alphaIndex);
				}
				graph[i][j].setCostState(cost_state);
				
				if (i > 0) {
					List<Path> leftPaths = graph[i][j].getLeftPaths();
					for (int m = 0; m < leftPaths.size(); m++) {
						double cost_transition = 0.0;
						Path path = leftPaths.get(m);
						for (int n = 0; n < bigramIndexList.get(i).size(); n++) {
							// Bigram weights are one block of labels×labels entries per feature
							// id, indexed by previous label then current label. With 3 labels, id
							// 90, previous label 1 and current label 2, the weight is at 90 + 1*3
							// + 2 = 95.
							int betaIndex =bigramIndexList.get(i).get(n) + path.getLeftNode().getIndexLabel() * sizeOfLabelNumber + j;
							cost_transition += model.getAlphaBasedOnIndex(betaIndex);
						}
						// replace with the sum deduced
						path.setCostTransition(cost_transition);
					}
				}
			}
		}
	}
	
	public void viterbi() {
		
		int sizeOfObservationsList = observationsList.size();
		
		int sizeOfLabelNumber = model.getNumberOfLabels();

		// Positions are processed left to right so each previous node's best cost is set before it
		// is used.
		for (int i = 0; i < sizeOfObservationsList; i++) {
			for (int j = 0; j < sizeOfLabelNumber; j++) {
				double bestCost = -1.0e37;
				Node prevNode = null;
				List<Path> path = graph[i][j].getLeftPaths();
				for (int k = 0; k < path.size(); k++) {
					
					//               left node (prev)          cost from left node to current node (transition) + current graph node (current state)                
					double cost = graph[i - 1][k].getBestCost() + path.get(k).getCostTransition() + graph[i][j].getCostState();
					// Higher cost is better here. The strict comparison keeps the lowest previous
					// label index on ties.
					if (cost > bestCost) {
						bestCost = cost;
						prevNode = path.get(k).getLeftNode();
					}
					
			
				}
				
				graph[i][j].setPrevNode(prevNode);
				double tempBestCost;
				
				if (prevNode != null) {
					tempBestCost = bestCost;
				} else {
					tempBestCost = graph[i][j].getCostState();
				}
				graph[i][j].setBestCost(tempBestCost);
			}
		}

		double bestCost = -1.0e37;
		Node bestNode = null;
		int indexOfLastNode = sizeOfObservationsList - 1;
		for (int i = 0; i < sizeOfLabelNumber; i++) {
			if (bestCost < graph[indexOfLastNode][i].getBestCost()) {
				bestCost = graph[indexOfLastNode][i].getBestCost();
				bestNode = graph[indexOfLastNode][i];
			}
		}

		// Walk back from the best last node to collect the label of each position
		for (Node node=bestNode;node != null;node = node.getPrevNode()) {
			// The walk goes from last to first, so inserting at the front leaves labels in
			// position order.
			resultId.add(0, node.getIndexLabel());
		}
	}
	
	public void initNbest() {
		if (!agenda.isEmpty()) {
			agenda = new PriorityQueue<Element>(model.getLabels().size(),new Element());		
		}
		while (!agenda.isEmpty()) {
			agenda.remove();	
		}
		int lastPosition = observationsList.size() -1; 
		for (int i = 0; i< model.getLabels().size() ;i++) {
			Element element = new Element();
			element.setNode(graph[lastPosition][i]);
			// Costs are negated, so a smaller value means a better path.
			element.setBestCost(-graph[lastPosition][i].getBestCost());
			element.setCost(-graph[lastPosition][i].getCostState());
			element.setNextElement(null);
			agenda.add(element);
		}
	}

	public boolean browsedResult() {		
		while (agenda.size() !=0) {
			// Each element extends a partial path backwards from the last position. Its cost is
			// the exact negated score so far. Its best cost adds the best forward score of the new
			// left node.
			Element top = agenda.remove();
			Node topNode = top.getNode();
			// Reaching position 0 means the chain of next elements runs from the first position to
			// the last. The earlier result is dropped, and the labels are inserted at their own
			// positions in order.
			if (topNode.getPositionObs() == 0) {	
				resultId.clear();
				Element next = top;
				while (next != null) {
					resultId.add(next.getNode().getPositionObs(), next.getNode().getIndexLabel());
				    next = next.getNextElement();
				}
				return true;
			} else {
		        for (int i = 0; i < topNode.getLeftPaths().size(); i++) { // considering the paths
		        	Element element = new Element();
		        	element.setNode(topNode.getLeftPaths().get(i).getLeftNode());
		    		element.setCost(-topNode.getLeftPaths().get(i).getLeftNode().getCostState() 
		    				- topNode.getLeftPaths().get(i).getCostTransition() 
		    				+ top.getCost());
		    		element.setBestCost(-topNode.getLeftPaths().get(i).getLeftNode().getBestCost()
		    				- topNode.getLeftPaths().get(i).getCostTransition()
		    				+ top.getCost());
		    		element.setNextElement(top);
		    		agenda.add(element);
		        }
			}
		}
		// False means the agenda ran out, so there are no more paths.
		return false;
	}
	
	public void forwardbackward() {
		if (observationsList.isEmpty()) 
			return;
		
		for (int i = 0; i < observationsList.size(); i++) {
			for (int j = 0; j < model.getLabels().size(); j++) {
				graph[i][j].setAlpha(graph[i][j].calcAlpha());
			}
		}
		
		for (int i = observationsList.size() - 1; i >= 0; i--) {
			for (int j = 0; j < model.getLabels().size(); j++) {
				graph[i][j].setBeta(graph[i][j].calcBeta());
			}
		}
		
	}
	
	public List<Integer> getResult() {
		return resultId;
	}
	
	/**
	 * Splits the template on the characters ":%/x,[]". The first token becomes the prefix, and the
	 * remaining tokens are read as (offset, column) pairs. For example, "U01:%x[-1,0]" gives the
	 * prefix "U01" and the pair (-1, 0). Several pairs are joined with "/".
	 */
	private String getFeatureValue(int currentPosition, String template) {
		StringTokenizer token = new StringTokenizer(template , ":%/x,[]");
		
		String prefix = token.nextToken();
		String suffix = "";
		while (token.hasMoreTokens()) {
			int pos = Integer.parseInt(token.nextToken());
			int column = Integer.parseInt(token.nextToken());
			if (pos < 0) {
				if (! suffix.isEmpty())
					suffix += SLASH_CHARACTER;
				// to the left-hand side
				if (currentPosition - Math.abs (pos) < 0) {
					/*
					 * So pos > 0,pos < Maxpositions -> Utils.EOS
					 * pos < 0,pos > Minpositions -> Utils.BOS
					 * */
					suffix += Utils.BOS[Math.abs(currentPosition - Math.abs (pos) + 1)];
				} else {
					suffix += observationsList.get(currentPosition - Math.abs (pos)).get(column);
				}
			} else {
				if (!suffix.isEmpty())
					suffix += SLASH_CHARACTER;
				if (currentPosition + pos > observationsList.size() -1) {
					// Offsets past the end use EOS. With 5 positions, position 4 and offset 1 give
					// EOS[0].
					suffix += Utils.EOS[currentPosition + pos - observationsList.size()];
				} else {
					suffix += observationsList.get(currentPosition + pos).get(column);
				}
			}
		}

		if (!suffix.isEmpty()) {
			return prefix + ":" + suffix;
		} else {
			return prefix;
		}
	}
	
	public List<String> displayResult() {
		
		List<String> labels = new ArrayList<String> ();
		for (int i = 0; i < observationsList.size(); i++) {
			labels.add(getObservation(i) + TAB_CHARACTER + model.getLabels(resultId.get(i)));
		}
		return labels;
	}
	
	public List<String> getLabel() {
		List<String> labels = new ArrayList<String> ();
		for (int i = 0; i < observationsList.size(); i++) {
			labels.add(model.getLabels(resultId.get(i)));
		}
		return labels;		
	}
	
	public String getObservation(int index) {
		// String.split drops trailing empty columns, so the rejoined text can be shorter than the
		// original row.
		return StringUtils.join(observationsList.get(index),TAB_CHARACTER);
	}
	

	@Override
	public void printBestCosts() {
		System.out.format("best path cost\n");
		System.out.format("\t"); 
		for (int j = 0; j < model.getLabels().size(); j++) {
			// Tabs are chosen by label length (under 8, 16 or 24 characters) to keep the columns
			// roughly aligned.
			System.out.format("%s%s", model.getLabels(j),(model.getLabels(j).length() < 8) ? "\t\t\t" : (model.getLabels(j).length() < 16) ? "\t\t" : (model.getLabels(j).length() < 24 )? "\t" : " ");
		}
		System.out.format("\n");
		for (int i = 0; i < observationsList.size(); i++) {
			System.out.format("%d:\t", i);
			for (int j = 0; j < model.getLabels().size(); j++) {
				String bestnode = "\t";
				if (i > 0) {
				 bestnode = model.getLabels(graph[i][j].getPrevNode().getIndexLabel());
				 if (bestnode.length() > 8) {
					 bestnode = bestnode.substring(0, 8);
				 }
				 bestnode = "("+bestnode+")";
				}
				System.out.format("%2.6f%s\t", graph[i][j].getBestCost(), bestnode);
			}
			System.out.format("\n");
		}
	}

	@Override
	public void printGraph() {
		System.out.format("node cost\n");
		for (int i = 0; i < observationsList.size(); i++) {
			System.out.format("%d: ", i);
			for (int j = 0; j < model.getLabels().size(); j++) {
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
		this.agenda   = new PriorityQueue<Element>(model.getLabels().size(),new Element());
	}
}
