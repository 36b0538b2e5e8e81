/*
 * Plain holder for one job offer, filled field by field through setters, with no checks and no
 * derived values. jid is the only number. Every other field, including the date, the counts and
 * comid, is a String, so any parsing or formatting is left to the code that reads it. An unset
 * field stays null.
 */
package com.quaralix.linkshop.biz;

/**
 * A job offer with its company and contact details. All fields but jid are text as the
 * server sends it.
 */
public class JobDO {

	/**
	 * Defaults to 0 until setJid is called, so an id of 0 cannot be told apart from an unset one.
	 */
	private int jid;
	/** Job title. */
	private String jname;
	/** Company name. */
	private String comname;
	/** Date the offer was posted, ready for display. */
	private String tjsj;
	/**
	 * Kept as plain text with no normalising, so comparisons between cities depend on the exact
	 * strings set.
	 */
	private String workcity;
	/**
	 * Text, not a number; parse it before comparing or sorting.
	 */
	private String salary;
	/** Years of experience wanted. */
	private String year;
	/** Number of people wanted. */
	private String renshu;
	/** Kind of job. */
	private String xingzhi;
	/** Degree wanted. */
	private String xueli;
	/** Job description. */
	private String job_jieshao;
	/** Company description. */
	private String com_jieshao;
	/** Kind of company. */
	private String company_xinzhi;
	/** Trade of the company. */
	private String company_hangye;
	/** Company address. */
	private String company_dizhi;
	/** Contact person. */
	private String lianxiren;
	/**
	 * Website, phone and email are stored exactly as set, with no format check, and stay null
	 * until set.
	 */
	private String website;
	private String phone;
	private String email;
	/** Post code. */
	private String postno;
	/** Company id. */
	private String comid;

	/**
	 * Leaves every String null and jid 0, so the setters are the only way to fill the object.
	 */
	public JobDO() {

	}

	public int getJid() {
		return jid;
	}

	public void setJid(int jid) {
		this.jid = jid;
	}

	public String getJname() {
		return jname;
	}

	public void setJname(String jname) {
		this.jname = jname;
	}

	public String getComname() {
		return comname;
	}

	public void setComname(String comname) {
		this.comname = comname;
	}

	public String getTjsj() {
		return tjsj;
	}

	public void setTjsj(String tjsj) {
		this.tjsj = tjsj;
	}

	public String getWorkcity() {
		return workcity;
	}

	public void setWorkcity(String workcity) {
		this.workcity = workcity;
	}

	public String getSalary() {
		return salary;
	}

	public void setSalary(String salary) {
		this.salary = salary;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getRenshu() {
		return renshu;
	}

	public void setRenshu(String renshu) {
		this.renshu = renshu;
	}

	public String getXingzhi() {
		return xingzhi;
	}

	public void setXingzhi(String xingzhi) {
		this.xingzhi = xingzhi;
	}

	public String getXueli() {
		return xueli;
	}

	public void setXueli(String xueli) {
		this.xueli = xueli;
	}

	public String getJob_jieshao() {
		return job_jieshao;
	}

	public void setJob_jieshao(String job_jieshao) {
		this.job_jieshao = job_jieshao;
	}

	public String getCom_jieshao() {
		return com_jieshao;
	}

	public void setCom_jieshao(String com_jieshao) {
		this.com_jieshao = com_jieshao;
	}

	public String getCompany_xinzhi() {
		return company_xinzhi;
	}

	public void setCompany_xinzhi(String company_xinzhi) {
		this.company_xinzhi = company_xinzhi;
	}

	public String getCompany_hangye() {
		return company_hangye;
	}

	public void setCompany_hangye(String company_hangye) {
		this.company_hangye = company_hangye;
	}

	public String getCompany_dizhi() {
		return company_dizhi;
	}

	public void setCompany_dizhi(String company_dizhi) {
		this.company_dizhi = company_dizhi;
	}

	public String getLianxiren() {
		return lianxiren;
	}

	public void setLianxiren(String lianxiren) {
		this.lianxiren = lianxiren;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPostno() {
		return postno;
	}

	public void setPostno(String postno) {
		this.postno = postno;
	}

	/**
	 * The company id is a String, while jid is an int, so the two ids need different handling by
	 * callers.
	 */
	public String getComid() {
		return comid;
	}

	public void setComid(String comid) {
		this.comid = comid;
	}
}
