/*
 * Plain record that FinalDb maps to a table, one row per instance, with id as the row key. The
 * date parts are kept as separate strings beside createDate. Being Serializable, a whole diary can
 * travel as an Intent extra.
 */
package me.inem.soulsdiary.bean;

import java.io.Serializable;
import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * One diary, table "SDiary": details and a chosen skin (bg) are stored encrypted under "S" plus
 * the first nine characters of sid; bg is "Love" until a skin is chosen.
 */
@Table(name = "SDiary")
public class SDiary implements Serializable {

	private int id;
	/**
	 * sid must have at least nine characters, because the cipher entity is built from substring(0,
	 * 9), which throws on a shorter sid.
	 */
	private String sid;
	private String year;
	private String month;
	private String day;
	private String hours;
	private String minutes;
	private String weekday;
	private String weather;
	private String details;
	private String bg;
	private Date createDate;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public String getWeekday() {
		return weekday;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getBg() {
		return bg;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
