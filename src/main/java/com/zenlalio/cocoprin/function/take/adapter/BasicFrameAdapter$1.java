package com.zenlalio.cocoprin.function.take.adapter;

import java.util.Comparator;

/**
 * Plain String.compareTo order, which is case-sensitive, so uppercase names sort before lowercase.
 */
final class BasicFrameAdapter$1 implements Comparator<String> {
	BasicFrameAdapter$1() {
	}

	public int compare(String lhs, String rhs) {
		return lhs.compareTo(rhs);
	}
}
