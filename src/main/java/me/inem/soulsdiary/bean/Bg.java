package me.inem.soulsdiary.bean;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A diary's own picture (Base64 in bg) and text style, table "Bg", one row per diary sid; every
 * field starts null.
 */
@Table(name = "Bg")
public class Bg {

	private int id;
	private String sid;
	/**
	 * Stays null until a picture is chosen, so readers must handle null as well as the Base64
	 * text.
	 */
	private String bg;
	private String normal;
	private String bold;
	private String family;
	private String color;

	/**
	 * sid can be set but has no getter here; it is the column that ties this row to one diary.
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getBg() {
		return bg;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

	public String getNormal() {
		return normal;
	}

	public void setNormal(String normal) {
		this.normal = normal;
	}

	public String getBold() {
		return bold;
	}

	public void setBold(String bold) {
		this.bold = bold;
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
