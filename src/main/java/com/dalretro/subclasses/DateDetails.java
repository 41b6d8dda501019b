/*
 * Immutable holder of four strings: the constructor sets every field once and only getters read
 * them, so a built row never changes afterwards.
 */
package com.dalretro.subclasses;

/**
 * One row of ActivityLogDB's Activities table.
 */
public class DateDetails {
	private String process, date, time, desc;

	public DateDetails(String process, String date, String time, String desc) {
		this.process = process;
		this.date = date;
		this.time = time;
		this.desc = desc;
	}

	public String getProcess() {
		return process;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getDesc() {
		return desc;
	}
}
