/*
 * Checks on a two-token, two-label lattice that forward and backward scores agree on the log
 * partition function. The log-sum-exp of the last column's alphas and of the first column's betas
 * must both equal the log-sum-exp of the four sequence scores.
 */
package com.callevo.nlu.crf.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class NodeTest {

	@Test
	public void alphaAndBetaGiveTheSameLogZ() {
		// Two tokens, two labels: state costs 1, 0 then 0, 2; only label 0 to label 0 costs 0.5.
		Node[][] graph = { { new Node(0, 0), new Node(0, 1) }, { new Node(1, 0), new Node(1, 1) } };
		graph[0][0].setCostState(1);
		graph[1][1].setCostState(2);
		for (Node right : graph[1]) {
			for (Node left : graph[0]) {
				Path path = new Path(left);
				path.setRightNode(right);
				path.setCostTransition(left.getIndexLabel() == 0 && right.getIndexLabel() == 0 ? 0.5 : 0);
				// Each path is linked from both ends, so the lattice can be walked left to right
				// for alpha and right to left for beta.
				left.getRightPaths().add(path);
				right.getLeftPaths().add(path);
			}
		}
		for (Node[] column : graph) {
			for (Node node : column) {
				node.calcAlpha();
			}
		}
		for (int i = 1; i >= 0; i--) {
			for (Node node : graph[i]) {
				node.calcBeta();
			}
		}
		// The four sequences score 1.5, 3, 0 and 2.
		double logZ = Math.log(Math.exp(1.5) + Math.exp(3) + Math.exp(0) + Math.exp(2));
		assertEquals(logZ, Math.log(Math.exp(graph[1][0].getAlpha()) + Math.exp(graph[1][1].getAlpha())), 1e-12);
		assertEquals(logZ, Math.log(Math.exp(graph[0][0].getBeta()) + Math.exp(graph[0][1].getBeta())), 1e-12);
	}
}
