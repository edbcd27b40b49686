/*
 * Wraps a lattice Node together with a bestCost, a cost and a link to another Element, so entries
 * can form chains and be ranked by bestCost through their own compare.
 */
package com.callevo.nlu.crf.nbest;

import com.callevo.nlu.crf.graph.Node;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Serves as its own Comparator. Only bestCost is compared.
 */
public class Element implements Comparator<Element>, Serializable {
	
	private static final long serialVersionUID = -473938777545187818L;
	
	private Node node;
	private double bestCost;
	private double cost;
	private Element nextElement;
	
	public Element() {
		// A fresh bare Node is installed here, so getNode returns non-null until setNode replaces
		// it.
		this.node = new Node();
		this.bestCost = 0;
		this.cost = 0;
		this.nextElement = null;
	}

	/**
	 * Ascending by bestCost. A NaN difference falls through to 0, so it counts as equal.
	 */
	public int compare(Element element1, Element element2) {
		// E.g. bestCosts of 3.0 and 1.5 give a delta of 1.5 and return 1, which places the 1.5
		// entry first.
		double delta = element1.getBestCost() - element2.getBestCost();
		if (delta > 0)
			return 1;
		if (delta  < 0)
			return -1;

		return 0;
	}
	
	public Node getNode() {
		return node;
	}
	public void setNode(Node node) {
		this.node = node;
	}
	public double getBestCost() {
		return bestCost;
	}
	public void setBestCost(double bestCost) {
		this.bestCost = bestCost;
	}
	public double getCost() {
		return cost;
	}
	public void setCost(double cost) {
		this.cost = cost;
	}
	public Element getNextElement() {
		return nextElement;
	}
	public void setNextElement(Element nextElement) {
		this.nextElement = nextElement;
	}
}
