/*
 * Reads and writes a set of login cookies: a session cookie (NTES_SESS), a persistent login cookie
 * (NTES_PASSPORT) and two pipe-separated info cookies (S_INFO and P_INFO). The getters scan the
 * request's cookies by name and return null when none matches. Login values are built by packing
 * the username, IP and phone bytes into a fixed 20-slot array, encoding that array with ntescode,
 * and writing the result as a hand-built Set-Cookie header with path=/ and the caller's domain.
 * The info cookies are plain text built from the user's gender, birth year and the current time.
 * Deletion re-sends cookies with max-age 0.
 */
package com.netease.urs.util;

import com.netease.urs.ntescode;
import com.netease.urs.runlevel.AccountHelper;
import com.netease.urs.userinfo.UrsInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every member except the constructor and main is a utility that keeps no per-instance state, so
 * creating instances changes nothing.
 */
public class Cookies {

	//cookie的有效时间：31536000秒
	public static final int TIMEOUT = 31536000;

	public static final String VALIDATE_VALUE = "Jk$X3-*YoG";
	public static final String VALIDATE_NAME = "b99VHURDBzhGAQx2VoG";

	/**
	 * These names are shared by the readers, the writers and delNeteaseCookie. Because the fields
	 * are not final, reassigning one changes which cookie every method reads and writes.
	 */
	public static String NTES_COOKIE = "NTES_SESS";
	public static String PASSPORT_COOKIE = "NTES_PASSPORT";
	public static String S_INFO_COOKIE = "S_INFO";
	public static String P_INFO_COOKIE = "P_INFO";


	public Cookies() {
		
	}
	
	/**
	 * When the request has no cookies, getCookies returns null and ck.length throws. The catch
	 * turns that into null, the same result as when no cookie has a matching name. The first match
	 * wins.
	 */
	public String getNeteaseCookie(HttpServletRequest req){
		try {
			String ret = null;
			Cookie ck[] = req.getCookies();
			for (int i = 0; i < ck.length; i++) {
				if (ck[i].getName().equals(NTES_COOKIE)) {
					ret = ck[i].getValue();
					break;
				}
			}
			return ret;
		} catch (Exception e) {
			return null;
		}
	}
	
	
	public static String getPersistCookie(HttpServletRequest req){
		try {
			String ret = null;
			Cookie ck[] = req.getCookies();
			for (int i = 0; i < ck.length; i++) {
				if (ck[i].getName().equals(PASSPORT_COOKIE)) {
					ret = ck[i].getValue();
					break;
				}
			}
			return ret;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String getPInfoCookie(HttpServletRequest req){
		try {
			String ret = null;
			Cookie ck[] = req.getCookies();
			for (int i = 0; i < ck.length; i++) {
				if (ck[i].getName().equals(P_INFO_COOKIE)) {
					ret = ck[i].getValue();
					break;
				}
			}
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds "seconds|auto", where auto is 1 only when autologin is exactly 1. With ct=1000 and
	 * autologin=2, the value is "1000|0". The value is returned whether or not the header write
	 * succeeded.
	 */
	public static String setAndReturnSInfoCookie(HttpServletResponse res,String domain, int autologin) {
		long ct = System.currentTimeMillis() / 1000l;
		int auto = (autologin == 1) ? 1 : 0;
		String ret = ct+"|"+auto;
		if(setSInfoCookie(res, ret, domain)){
			return ret ;
		}
		return ret;
	}
	
	/**
	 * Builds "part|seconds|persist|Product|gender". Here part is element 3 of
	 * AccountHelper.cutSsnDomain(username), and persist is 1 only when isPersistLogin is 1. A null
	 * udi or a shorter array throws out of this method, because nothing here catches.
	 */
	public static String setAndReturnPInfoCookie(HttpServletResponse res,String domain, UrsInfo udi, String Product, int isPersistLogin) {
		String uId = udi.getUsername();
		String[] uIdp = AccountHelper.cutSsnDomain(uId);
		// gender flag & age & current time
		String gender = "10";
		int tgender = udi.getGender();
		long birth = udi.getBirthday();
		if (tgender == 0) {
			gender = "11";
		}
		Date date = new Date(birth);
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(date);
		// Age is the current year less the birth year. The birthday is epoch milliseconds
		// read in the default time zone.
		int age = Calendar.getInstance().get(Calendar.YEAR) - rightNow.get(Calendar.YEAR);
		gender += "&" + String.valueOf(age);
		rightNow = Calendar.getInstance();
		// The gender string becomes "flag&age&millis", for example "11&36&" in 2026 followed by the
		// current epoch milliseconds. The flag is "11" only when the gender code is 0.
		gender += "&" + String.valueOf(rightNow.getTimeInMillis());
				
		long ct = System.currentTimeMillis() / 1000l;

		int persist = (isPersistLogin != 1) ? 0 : 1;

		String cookie = uIdp[3] + "|" + ct + "|" + persist + "|" + Product + "|"
				+ gender;
		if(setPInfoCookie(res, cookie, domain)){
			return cookie;
		}
		return cookie;
	}
	
	
	
	
	
	/**
	 * Combines the S_INFO and P_INFO writers, and both use the same ct second. The boolean reports
	 * only whether building the values threw, since the two set calls catch their own errors and
	 * their results are ignored.
	 */
	public static boolean setInfoCookie(HttpServletResponse res,String domain, UrsInfo udi, String Product, int isPersistLogin, int autologin) {
		try {
			String uId = udi.getUsername();
			String[] uIdp = AccountHelper.cutSsnDomain(uId);
			// gender flag & age & current time
			String gender = "10";
			int tgender = udi.getGender();
			long birth = udi.getBirthday();
			if (tgender == 0) {
				gender = "11";
			}
			Date date = new Date(birth);
			Calendar rightNow = Calendar.getInstance();
			rightNow.setTime(date);
			int age = Calendar.getInstance().get(Calendar.YEAR) - rightNow.get(Calendar.YEAR);
			gender += "&" + String.valueOf(age);
			rightNow = Calendar.getInstance();
			gender += "&" + String.valueOf(rightNow.getTimeInMillis());


			long ct = System.currentTimeMillis() / 1000l;
			int auto = (autologin == 1) ? 1 : 0;
			String cookie = ct+"|"+auto;
			setSInfoCookie(res, cookie, domain);
			int persist = (isPersistLogin != 1) ? 0 : 1;

			cookie = uIdp[3] + "|" + ct + "|" + persist + "|" + Product + "|"
			+ gender;
			setPInfoCookie(res, cookie, domain);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * 设置Cookie
	 */
	public static boolean setNeteaseCookie(HttpServletResponse res, String cookie,
			String domain) {
		try{
			StringBuffer buffer = new StringBuffer();
			buffer.append(NTES_COOKIE);
			buffer.append("=");
			buffer.append(cookie);
			buffer.append("; path=/; domain="); 
			buffer.append(domain);
			buffer.append("; HttpOnly");
			res.addHeader("Set-Cookie", buffer.toString());
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean setPersistCookie(HttpServletResponse res, String cookie,
			String domain){
		try{
			StringBuffer buffer = new StringBuffer();
			buffer.append(PASSPORT_COOKIE);
			buffer.append("=");
			buffer.append(cookie);
			buffer.append("; path=/; domain="); 
			buffer.append(domain);
			buffer.append("; expires=");
			// The pattern ends in a space and "GMT" is appended after it. With the zone forced to
			// GMT+0, the result reads like "Mon, 5-Jan-yyyy 08:00:00 GMT".
			SimpleDateFormat Sdf = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss ", Locale.US);
		Sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		Calendar c = Calendar.getInstance();
		// Sets the expiry TIMEOUT seconds (365 days) from now, so each login pushes the expiry
		// forward.
		c.add(Calendar.SECOND, TIMEOUT);
		buffer.append(Sdf.format(c.getTime()) + "GMT");
		buffer.append("; HttpOnly");
		res.addHeader("Set-Cookie", buffer.toString());
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * This cookie has no expires attribute, so it lasts only for the browser session, and it is
	 * not HttpOnly, so page scripts can read it.
	 */
	public static boolean setSInfoCookie(HttpServletResponse res, String cookie,
			String domain){
		try{
			StringBuffer buffer = new StringBuffer();
			buffer.append(S_INFO_COOKIE);
			buffer.append("=");
			buffer.append(cookie);
			buffer.append("; path=/; domain="); 
			buffer.append(domain);
			buffer.append("; ");
			res.addHeader("Set-Cookie", buffer.toString());
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the same one-year expiry as NTES_PASSPORT, but is not HttpOnly.
	 */
	public static boolean setPInfoCookie(HttpServletResponse res, String cookie,
			String domain){
		try{
			StringBuffer buffer = new StringBuffer();
			buffer.append(P_INFO_COOKIE);
			buffer.append("=");
			buffer.append(cookie);
			buffer.append("; path=/; domain="); 
			buffer.append(domain);
			buffer.append("; expires=");
			SimpleDateFormat Sdf = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss ", Locale.US);
		Sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, TIMEOUT);
		buffer.append(Sdf.format(c.getTime()) + "GMT");
		buffer.append("; ");
		res.addHeader("Set-Cookie", buffer.toString());
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}  
		
	}

	/**
	 * Uses max-age 0 with path / and a fixed domain. A browser drops a cookie only if its name,
	 * path and domain all match, so a cookie set with a different domain survives. P_INFO is not
	 * cleared here.
	 */
	public void delNeteaseCookie(HttpServletResponse res) {
		String cookie = "";
		Cookie ck = new Cookie(NTES_COOKIE, cookie);
		ck.setPath("/");
		ck.setDomain(".portal.example");
		ck.setMaxAge(0);
		res.addCookie(ck);
		ck = new Cookie(PASSPORT_COOKIE, cookie);
		ck.setPath("/");
		ck.setDomain(".portal.example");
		ck.setMaxAge(0);
		res.addCookie(ck);
		ck = new Cookie(S_INFO_COOKIE, cookie);
		ck.setPath("/");
		ck.setDomain(".portal.example");
		ck.setMaxAge(0);
		res.addCookie(ck);
		
	}

	public boolean setDataMiningCookie(HttpServletResponse res, String cookie){
		return true;
	}
	
	public boolean setDataAdvCookie(HttpServletResponse res, String cookie){
		return true;
	}
	
	/**
	 * Reads the NETEASE_SSN cookie. The null and no-match handling is the same as in the other
	 * getters.
	 */
	public String getDataMiningCookie(HttpServletRequest req){
		try {
			String ret = null;
			Cookie ck[] = req.getCookies();
			for (int i = 0; i < ck.length; i++) {
				if (ck[i].getName().equals("NETEASE_SSN")) {
					ret = ck[i].getValue();
					break;
				}
			}
			return ret;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * delete cookie
	 */
	public static boolean removeCookie(HttpServletResponse response, String cookieName, String cookieDomain) {
		try {
			String cookie = "";
			Cookie ck = new Cookie(cookieName, cookie);
			ck.setPath("/");
			ck.setDomain(cookieDomain);
			ck.setMaxAge(0);
			response.addCookie(ck);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * set user login cookie after login successful
	 */
	public static String setAndReturnLoginCookie(String username, String ip,
			long pdt, String mphone, int tgender, long birth,
			HttpServletResponse res, String domain) {
		// Passes pdt through PassportUtil.getPartValueFromLong before handing it on, and fixes ep
		// at 0.
		return setAndReturnLoginCookie(
				username, ip, PassportUtil.getPartValueFromLong(pdt), mphone,
				tgender, birth, 0, res, domain);
	}
	
	/**
	 * set user login cookie after login successful
	 */
	public static String setAndReturnLoginCookie(String username, String ip,
			long pdt, String mphone, int tgender, long birth,
			int ep, HttpServletResponse res, String domain) {
		// gender flag & age & current time
		String gender = "10";
		// Gender code 0 gives flag "11" and any other code gives "10". The age comes from year
		// numbers only: a birthday late in the year still counts a full year.
		if (tgender == 0) {
			gender = "11";
		}
		Date date = new Date(birth);
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(date);
		int age = Calendar.getInstance().get(Calendar.YEAR) - rightNow.get(Calendar.YEAR);
		gender += "&" + String.valueOf(age);
		rightNow = Calendar.getInstance();
		gender += "&" + String.valueOf(rightNow.getTimeInMillis());
		
		// create cookie value
		ntescode encoder = new ntescode();
		// getBytes and new String below use the platform default charset, so non-ASCII usernames
		// depend on the JVM setting. A null username, ip or mphone throws NullPointerException out
		// of this method.
		byte[] username_byte = username.getBytes();
		
		byte[] m = "".getBytes();
		byte[] userip_byte = ip.getBytes();
		byte[] mphone_byte = mphone.getBytes();
		byte[] ep_byte = String.valueOf(ep).getBytes();
		
		// The encoder expects exactly 20 slots. Slot 0 holds the username, slot 3 the ep flag as
		// decimal text, slot 8 the IP and slot 13 the phone, and all other slots share one empty
		// array.
		byte[][] kv = new byte[20][];
		kv[0]=username_byte;
		kv[1]=m;
		kv[2]=m;
		kv[3]=ep_byte;
		kv[4]=m;
		kv[5]=m;
		kv[6]=m;
		kv[7]=m;
		kv[8]=userip_byte;
		kv[9]=m;
		kv[10]=m;
		kv[11]=m;
		kv[12]=m;
		kv[13]=mphone_byte;
		kv[14]=m;
		kv[15]=m;
		kv[16]=m;
		kv[17]=m;
		kv[18]=m;
		kv[19]=m;

		// create_cookie must run before encoder.cookie is read, because it is what fills that
		// field.
		encoder.create_cookie(kv, PassportUtil.getPartValueFromLong(pdt));
		String cookie = new String(encoder.cookie);

		// add user login cookies
		Cookies ck = new Cookies();
		// The header result is ignored, so the encoded value is returned even if writing it
		// failed.
		setNeteaseCookie(res, cookie, domain);
		ck.setDataMiningCookie(res, username);
		ck.setDataAdvCookie(res, gender);
		return cookie;
	}
	

	
	/**
	 * set user login cookie by pdt and ep flag
	 */
	public static String setCookie(String username, 
			String userip, String mphone, long pdt, HttpServletResponse res,
			String domain) {
		// create cookie value
		ntescode encoder = new ntescode();
		byte[] username_byte = username.getBytes();
		byte[] m = "".getBytes();
		byte[] userip_byte = userip.getBytes();
		byte[] mphone_byte = mphone.getBytes();
		// Unlike the login overload, this method always sets the ep slot to "1" and builds no
		// gender string.
		byte[] ep_byte = "1".getBytes();
		
		byte[][] kv = new byte[20][];
		kv[0]=username_byte;
		kv[1]=m;
		kv[2]=m;
		kv[3]=ep_byte;
		kv[4]=m;
		kv[5]=m;
		kv[6]=m;
		kv[7]=m;
		kv[8]=userip_byte;
		kv[9]=m;
		kv[10]=m;
		kv[11]=m;
		kv[12]=m;
		kv[13]=mphone_byte;
		kv[14]=m;
		kv[15]=m;
		kv[16]=m;
		kv[17]=m;
		kv[18]=m;
		kv[19]=m;
		
		encoder.create_cookie(kv, PassportUtil.getPartValueFromLong(pdt));
		String cookie = new String(encoder.cookie);
		
		// add user login cookies
		setNeteaseCookie(res, cookie, domain);
		return cookie;
	}
	
	/**
	 * set persistent login cookie
	 */
	public static String setAndReturnPersistCookie(String username, 
			String userip, String mphone, long pdt, HttpServletResponse res,
			String domain) {
		// create cookie value
		ntescode encoder = new ntescode();
		byte[] username_byte = username.getBytes();
		byte[] m = "".getBytes();
		byte[] userip_byte = userip.getBytes();
		byte[] mphone_byte = mphone.getBytes();
		
		// The slot layout matches setCookie, except that slot 3 stays empty.
		byte[][]kv=new byte[20][];
		kv[0]=username_byte;
		kv[1]=m;
		kv[2]=m;
		kv[3]=m;
		kv[4]=m;
		kv[5]=m;
		kv[6]=m;
		kv[7]=m;
		kv[8]=userip_byte;
		kv[9]=m;
		kv[10]=m;
		kv[11]=m;
		kv[12]=m;
		kv[13]=mphone_byte;
		kv[14]=m;
		kv[15]=m;
		kv[16]=m;
		kv[17]=m;
		kv[18]=m;
		kv[19]=m;
		
		// Uses the persistent encoder, and the result goes to NTES_PASSPORT, which carries the
		// one-year expiry, rather than to the session cookie.
		encoder.create_persistent_cookie(kv, PassportUtil.getPartValueFromLong(pdt));
		String cookie = new String(encoder.cookie);
		
		setPersistCookie(res, cookie, domain);
		return cookie;
	}

	
	public static void main(String[] args){
	}

}
