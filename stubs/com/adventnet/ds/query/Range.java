/* Stand-in for the maker's query framework: the rows a query returns, from a start index (1 is the first row; 0 counts as 1), count rows (0: all). */
package com.adventnet.ds.query;

public class Range {

	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}
}
