package com.netease.urs.userinfo;

/**
 * The user record that the S_INFO / P_INFO cookies read.
 */
public class UrsInfo {

	private String username;
	private int gender;
	private long birthday;

	public UrsInfo(String username, int gender, long birthday) {
		this.username = username;
		this.gender = gender;
		this.birthday = birthday;
	}

	//the account, such as alice@163.com
	public String getUsername() {
		return username;
	}

	//0 gives the gender flag 11, any other value 10
	public int getGender() {
		return gender;
	}

	//epoch milliseconds
	public long getBirthday() {
		return birthday;
	}
}
