package com.callevo.nlu.crf.graph;

import java.io.Serializable;

/**
 * One edge of the lattice, from a node of the previous word to a node of this word, with its
 * transition cost.
 */
public class Path implements Serializable {

	private static final long serialVersionUID = 3164523817742530922L;

	private Node leftNode;
	private Node rightNode;
	private double costTransition;

	public Path(Node leftNode) {
		super();
		this.leftNode = leftNode;
		this.costTransition = 0;
	}

	public Node getLeftNode() {
		return leftNode;
	}

	public Node getRightNode() {
		return rightNode;
	}

	public void setRightNode(Node rightNode) {
		this.rightNode = rightNode;
	}

	public double getCostTransition() {
		return costTransition;
	}

	public void setCostTransition(double costTransition) {
		this.costTransition = costTransition;
	}
}
