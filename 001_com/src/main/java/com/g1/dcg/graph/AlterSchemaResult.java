/*
 * Collects graph names into a passed list and a failed list as schema changes run. The getters
 * return the live lists, and toString prints, for example, "Passed=[a, b] Failed=[c]".
 */
package com.g1.dcg.graph;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *	Stores the list of successfully altered graphs and failed graphs.
 *
 */
public class AlterSchemaResult {
	private final List<String> passList = new ArrayList<String>();
	private final List<String> failedList = new ArrayList<String>();

	public void addToPassList(String graphName) {
		passList.add(graphName);
	}

	public void addToFailList(String graphName) {
		failedList.add(graphName);
	}

	public List<String> getPassList() {
		return passList;
	}

	public List<String> getFailedList() {
		return failedList;
	}

	@Override
	public String toString() {
		return "Passed="+ passList.toString() + " Failed=" + failedList.toString();
	}

}
