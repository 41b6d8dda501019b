/*
 * Holds a list of bug history entries and a result string, each exposed through a plain getter and
 * setter.
 */
package com.dalretro.subclasses;

import java.util.List;

public class BugHistoryGson {
	private List<HistoryDetails> historyDetails;

	public List<HistoryDetails> getHistoryDetails() {
		return historyDetails;
	}

	public void setHistoryDetails(List<HistoryDetails> historyDetails) {
		this.historyDetails = historyDetails;
	}
	
	private String result;
	
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
