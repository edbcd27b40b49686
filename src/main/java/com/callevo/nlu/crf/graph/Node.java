/*
 * Represents one label at one observation position, linked to neighbouring nodes through left and
 * right Path lists. calcAlpha combines, through Utils.logSumExp, each left path's transition cost
 * plus its left node's alpha, and calcBeta does the same to the right with beta. Both then add the
 * node's own costState. Because each reads values already stored on the neighbours, alphas must be
 * computed left to right and betas right to left.
 */
package com.callevo.nlu.crf.graph;

import com.callevo.nlu.crf.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Node implements Serializable {

	private static final long serialVersionUID = -2414655054283683703L;
	
	private int positionObs;
	private int indexLabel;
	private double alpha;
	private double beta;
	private double costState;
	private double bestCost;
	private List<Path> leftPaths;
	private List<Path> rightPaths;
	
	private Node prevNode;
	private int initNode;
	
	public Node(int positionObs, int indexLabel) {
		super();
		this.positionObs = positionObs;
		this.indexLabel = indexLabel;
		this.alpha = 0;
		this.beta = 0;
		this.costState = 0;
		this.bestCost = 0;
		// Only this constructor creates the path lists; the other two leave them null, so
		// calcAlpha or calcBeta on such a node throws NullPointerException until setLeftPaths or
		// setRightPaths supply lists.
		this.leftPaths = new ArrayList<Path>();
		this.rightPaths = new ArrayList<Path>();
		this.prevNode = null;
	}
	
	public Node() {
		this.alpha = 0;
	}
	
	/**
	 * Stores initNode and sets prevNode to a bare Node.
	 */
	public Node(int initNode) {
		this.initNode = initNode;
		this.prevNode = new Node();
	}

	public double calcAlpha(){
		this.alpha = 0;
		for(int i=0 ; i<this.leftPaths.size() ; i++){
			// The flag is true when the path is the very object at index 0, which normally means
			// the first iteration only.
			this.alpha = Utils.logSumExp(this.alpha, this.leftPaths.get(i).getCostTransition() + this.leftPaths.get(i).getLeftNode().getAlpha(), (this.leftPaths.get(i) == this.leftPaths.get(0)));
		}
		// With no left paths the loop is skipped and alpha is just costState, e.g. 2.5 for a
		// costState of 2.5.
		this.alpha += this.costState;
		return alpha;
	}
	
	public double calcBeta(){
		this.beta = 0;
		for(int i=0 ; i<this.rightPaths.size() ; i++){
			this.beta = Utils.logSumExp(this.beta, this.rightPaths.get(i).getCostTransition() + this.rightPaths.get(i).getRightNode().getBeta(), (this.rightPaths.get(i) == this.rightPaths.get(0)));
		}
		// This has the same shape as calcAlpha, so a node with no right paths gets a beta equal to
		// its costState.
		this.beta += this.costState;
		return beta;
	}
	
	public int getPositionObs() {
		return positionObs;
	}
	public void setPositionObs(int positionObs) {
		this.positionObs = positionObs;
	}
	public int getIndexLabel() {
		return indexLabel;
	}
	public void setIndexLabel(int indexLabel) {
		this.indexLabel = indexLabel;
	}
	public double getAlpha() {
		return alpha;
	}
	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}
	public double getBeta() {
		return beta;
	}
	public void setBeta(double beta) {
		this.beta = beta;
	}
	public double getCostState() {
		return costState;
	}
	public void setCostState(double costState) {
		this.costState = costState;
	}
	public double getBestCost() {
		return bestCost;
	}
	public void setBestCost(double bestCost) {
		this.bestCost = bestCost;
	}

	public Node getPrevNode() {
		return prevNode;
	}

	public void setPrevNode(Node prevNode) {
		this.prevNode = prevNode;
	}

	public int getInitNode() {
		return initNode;
	}

	public void setInitNode(int initNode) {
		this.initNode = initNode;
	}

	public List<Path> getLeftPaths() {
		return leftPaths;
	}

	public void setLeftPaths(List<Path> leftPaths) {
		this.leftPaths = leftPaths;
	}

	public List<Path> getRightPaths() {
		return rightPaths;
	}

	public void setRightPaths(List<Path> rightPaths) {
		this.rightPaths = rightPaths;
	}
}
