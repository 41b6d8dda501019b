package com.dalretro.ui.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson shape of the play_search.php answer.
 */
public class PlayStoreSerach {
	@SerializedName("Details")
	private List<Details> details;

	public List<Details> getDetails() {
		return details;
	}
}
