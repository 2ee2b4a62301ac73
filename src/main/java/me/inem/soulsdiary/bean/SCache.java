package me.inem.soulsdiary.bean;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * The unsaved draft of WrittingDiary, table "SCache"; only the first row is used.
 */
@Table(name = "SCache")
public class SCache {

	private int id;
	/**
	 * Draft text; null until a draft has been stored.
	 */
	private String details;

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
