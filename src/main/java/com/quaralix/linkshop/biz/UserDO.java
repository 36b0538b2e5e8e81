/*
 * Holds the logged-in user's account, nick, password, head picture URL and sign as a Serializable
 * bean, so the whole user can be written out and read back as one object through Java
 * serialization.
 */
package com.quaralix.linkshop.biz;

import java.io.Serializable;

/**
 * The logged-in user. The password is the plain text the user typed; requests other than
 * login and register send its MD5.
 */
public class UserDO implements Serializable {

	/**
	 * Fixed so that a stored copy still deserializes after compatible field changes. Changing the
	 * number makes copies written earlier unreadable.
	 */
	private static final long serialVersionUID = -2870397310325463581L;

	private String account;
	private String nick;
	private String password;
	/** Head picture URL. */
	private String imgurl;
	private String sign;

	public UserDO() {

	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
