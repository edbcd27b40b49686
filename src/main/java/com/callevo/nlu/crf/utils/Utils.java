package com.callevo.nlu.crf.utils;

public class Utils {

	/**
	 * Padding read by templates for rows outside the utterance: BOS[0] is the row just before the
	 * first word, EOS[0] the row just after the last.
	 */
	public static final String[] BOS = { "_B-1", "_B-2", "_B-3", "_B-4", "_B-5", "_B-6", "_B-7", "_B-8" };
	public static final String[] EOS = { "_B+1", "_B+2", "_B+3", "_B+4", "_B+5", "_B+6", "_B+7", "_B+8" };

	/**
	 * log(e^x + e^y), with the larger of the two factored out so that nothing overflows. When flg
	 * is true the sum starts here, so y alone is returned.
	 */
	public static double logSumExp(double x, double y, boolean flg) {
		if (flg) {
			return y;
		}
		double max = Math.max(x, y);
		return max + Math.log(Math.exp(x - max) + Math.exp(y - max));
	}
}
