/*
 * A plain data holder that the afinal @Table annotation maps to a table named "User"; each field
 * has a getter and setter and no other logic. All String fields except avatar start as empty
 * strings, and id starts at 0. The setters copy whatever they are given with no checks.
 */
package me.inem.soulsdiary.bean;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "User")
public class User {
	
	private int id;
	/**
	 * Starting these as "" means their getters return a non-null String for a new object. The
	 * setters accept null without checks, so this holds only until a caller passes null.
	 */
	private String sid = "";
	private String xnew = "";
	private String xpast = "";
	private String author = "";
	private String authQues1 = "";
	private String authQues2 = "";
	private String authAnsw1 = "";
	private String authAnsw2 = "";
	private String sentences = "";
	private String paid66 = "";
	private String paid99 = "";
	private String paid22 = "";
	private String paid80 = "";
	private String paid90 = "";
	private String paid10 = "";
	/**
	 * avatar is the one String with no initializer. getAvatar therefore returns null until
	 * setAvatar is called, so callers must handle null here though not for the other String fields
	 * on a fresh object.
	 */
	private String avatar;
	private String pw = "";


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPaid80() {
		return paid80;
	}

	public void setPaid80(String paid80) {
		this.paid80 = paid80;
	}

	public String getPaid90() {
		return paid90;
	}

	public void setPaid90(String paid90) {
		this.paid90 = paid90;
	}

	public String getPaid10() {
		return paid10;
	}

	public void setPaid10(String paid10) {
		this.paid10 = paid10;
	}

	public String getPaid22() {
		return paid22;
	}

	public void setPaid22(String paid22) {
		this.paid22 = paid22;
	}

    public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getXnew() {
		return xnew;
	}

	public void setXnew(String xnew) {
		this.xnew = xnew;
	}

	public String getXpast() {
		return xpast;
	}

	public void setXpast(String xpast) {
		this.xpast = xpast;
	}

	public String getAuthQues1() {
		return authQues1;
	}

	public void setAuthQues1(String authQues1) {
		this.authQues1 = authQues1;
	}

	public String getAuthQues2() {
		return authQues2;
	}

	public void setAuthQues2(String authQues2) {
		this.authQues2 = authQues2;
	}

	public String getAuthAnsw1() {
		return authAnsw1;
	}

	public void setAuthAnsw1(String authAnsw1) {
		this.authAnsw1 = authAnsw1;
	}

	public String getAuthAnsw2() {
		return authAnsw2;
	}

	public void setAuthAnsw2(String authAnsw2) {
		this.authAnsw2 = authAnsw2;
	}

	public String getPaid66() {
		return paid66;
	}

	public void setPaid66(String paid66) {
		this.paid66 = paid66;
	}

	public String getPaid99() {
		return paid99;
	}

	public void setPaid99(String paid99) {
		this.paid99 = paid99;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPw() {
		return pw;
	}

	public void setPw(String pw) {
		this.pw = pw;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSentences() {
		return sentences;
	}

	public void setSentences(String sentences) {
		this.sentences = sentences;
	}
}
