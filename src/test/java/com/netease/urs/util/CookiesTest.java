/*
 * Tests the Cookies helpers against Mockito mocks of the servlet request and response. Setters are
 * checked through their returned values and the Set-Cookie headers captured by headers(). decode()
 * unpacks the Base64 login and persistent values, expiry dates are parsed back and compared with
 * the clock, and deletions are checked through the Cookie objects passed to addCookie.
 */
package com.netease.urs.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.netease.urs.userinfo.UrsInfo;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class CookiesTest {

	//1990-06-01 in every time zone, so the age is this year less 1990
	static final long BIRTH_1990 = 644198400000L;
	/**
	 * Derived from the running year, so the age field of P_INFO can be asserted without fixing a
	 * date.
	 */
	static final int AGE = Calendar.getInstance().get(Calendar.YEAR) - 1990;

	HttpServletResponse res = mock(HttpServletResponse.class);

	List<String> headers() {
		ArgumentCaptor<String> captor = ArgumentCaptor.forClass(String.class);
		// Fails the test if no Set-Cookie header was added; otherwise returns every captured
		// value, with the first call at index 0.
		verify(res, atLeastOnce()).addHeader(eq("Set-Cookie"), captor.capture());
		return captor.getAllValues();
	}

	static long seconds() {
		return System.currentTimeMillis() / 1000;
	}

	//the expiry of a Set-Cookie header must be now plus TIMEOUT, on a 24-hour clock
	static void assertExpiresInAYear(String header) throws Exception {
		Matcher m = Pattern.compile("; expires=([^;]+) GMT; ").matcher(header);
		assertTrue(m.find(), header);
		// US locale so day and month names parse under any default locale, and GMT because the
		// header states GMT.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		long expected = System.currentTimeMillis() + Cookies.TIMEOUT * 1000L;
		assertEquals(expected, sdf.parse(m.group(1)).getTime(), 5000, header);
	}

	//kind, pdt, then the twenty slots
	static String[] decode(String value) {
		String text = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
		// Limit -1 keeps trailing empty strings, so empty slots at the end still count toward the
		// 22 parts: kind, pdt and twenty slots.
		String[] parts = text.split("\\|", -1);
		assertEquals(22, parts.length, text);
		return parts;
	}

	@Test
	void readsEachCookieFromTheRequest() {
		HttpServletRequest req = mock(HttpServletRequest.class);
		// There are two NTES_SESS cookies, and the reader is expected to return the first, "sess",
		// not the later one; OTHER must be skipped.
		when(req.getCookies()).thenReturn(new Cookie[] { new Cookie("OTHER", "o"),
				new Cookie("NTES_SESS", "sess"), new Cookie("NTES_PASSPORT", "pass"),
				new Cookie("P_INFO", "pinfo"), new Cookie("NETEASE_SSN", "ssn"),
				new Cookie("NTES_SESS", "later") });
		Cookies cookies = new Cookies();
		assertEquals("sess", cookies.getNeteaseCookie(req));
		assertEquals("pass", Cookies.getPersistCookie(req));
		assertEquals("pinfo", Cookies.getPInfoCookie(req));
		assertEquals("ssn", cookies.getDataMiningCookie(req));

		// An unstubbed mock has no cookies configured, and every reader must then give null.
		HttpServletRequest empty = mock(HttpServletRequest.class);
		assertNull(cookies.getNeteaseCookie(empty));
		assertNull(Cookies.getPersistCookie(empty));
		assertNull(Cookies.getPInfoCookie(empty));
		assertNull(cookies.getDataMiningCookie(empty));
	}

	@Test
	void setsSInfo() {
		long before = seconds();
		String value = Cookies.setAndReturnSInfoCookie(res, "D", 1);
		String[] parts = value.split("\\|");
		assertEquals("1", parts[1]);
		// The first field is a Unix time in seconds, bracketed by the clock read before and after
		// the call.
		assertTrue(Long.parseLong(parts[0]) >= before && Long.parseLong(parts[0]) <= seconds());
		assertTrue(Cookies.setAndReturnSInfoCookie(res, "D", 2).endsWith("|0"));
		assertEquals("S_INFO=" + value + "; path=/; domain=D; ", headers().get(0));
	}

	@Test
	void setsPInfo() throws Exception {
		String value = Cookies.setAndReturnPInfoCookie(res, "D",
				new UrsInfo("Alice@163.com", 0, BIRTH_1990), "PRODUCT", 1);
		// The account is lower-cased, gender 0 becomes 11, and the age comes from BIRTH_1990.
		assertTrue(value.matches("alice@163\\.com\\|\\d+\\|1\\|PRODUCT\\|11&" + AGE + "&\\d+"), value);
		String header = headers().get(0);
		assertTrue(header.startsWith("P_INFO=" + value + "; path=/; domain=D; expires="), header);
		assertExpiresInAYear(header);
		assertThrows(NullPointerException.class, () -> Cookies.setAndReturnPInfoCookie(res, "D",
				new UrsInfo(null, 0, BIRTH_1990), "PRODUCT", 1));
	}

	@Test
	void setsBothInfoCookies() {
		assertTrue(Cookies.setInfoCookie(res, "D", new UrsInfo("bob@163.com", 1, BIRTH_1990), "P", 0, 1));
		List<String> headers = headers();
		assertEquals(2, headers.size());
		Matcher s = Pattern.compile("S_INFO=(\\d+)\\|1; ").matcher(headers.get(0));
		assertTrue(s.lookingAt(), headers.get(0));
		// Both cookies carry the same timestamp; the third field of P_INFO is 0 while S_INFO ends
		// in 1, and gender 1 becomes 10.
		assertTrue(headers.get(1).startsWith("P_INFO=bob@163.com|" + s.group(1) + "|0|P|10&" + AGE + "&"),
				headers.get(1));

		HttpServletResponse other = mock(HttpServletResponse.class);
		// A null account makes setInfoCookie return false, where setAndReturnPInfoCookie throws.
		assertFalse(Cookies.setInfoCookie(other, "D", new UrsInfo(null, 0, BIRTH_1990), "P", 0, 1));
	}

	@Test
	void setsLoginCookie() {
		String value = Cookies.setAndReturnLoginCookie("alice@163.com", "1.2.3.4", 7L, "138", 0,
				BIRTH_1990, res, "D");
		assertEquals("NTES_SESS=" + value + "; path=/; domain=D; HttpOnly", headers().get(0));
		String[] parts = decode(value);
		assertEquals("s", parts[0]);
		assertEquals("7", parts[1]);
		// parts[2] onward are the kv slots: the account is at slot 0, the IP at slot 8 and the
		// mobile at slot 13, and slot 1 is left empty.
		assertEquals("alice@163.com", parts[2]);
		assertEquals("0", parts[5]);
		assertEquals("1.2.3.4", parts[10]);
		assertEquals("138", parts[15]);
		assertEquals("", parts[3]);

		// Slot 3 is expected to be the trailing int of the nine-argument form (5), 0 in the
		// eight-argument form above, and 1 from setCookie.
		assertEquals("5", decode(Cookies.setAndReturnLoginCookie("a", "i", 7L, "m", 1, 0L, 5, res, "D"))[5]);
		assertEquals("1", decode(Cookies.setCookie("a", "i", "m", 7L, res, "D"))[5]);
		// 4294967296 + 7 = 4294967303; only its low 32 bits, 7, are expected in the pdt field, for
		// both overloads.
		long wide = (1L << 32) + 7;
		assertEquals("7", decode(Cookies.setAndReturnLoginCookie("a", "i", wide, "m", 1, 0L, res, "D"))[1]);
		assertEquals("7", decode(Cookies.setAndReturnLoginCookie("a", "i", wide, "m", 1, 0L, 0, res, "D"))[1]);
	}

	@Test
	void setsPersistentCookie() throws Exception {
		String value = Cookies.setAndReturnPersistCookie("alice@163.com", "1.2.3.4", "138", 7L, res, "D");
		String header = headers().get(0);
		assertTrue(header.startsWith("NTES_PASSPORT=" + value + "; path=/; domain=D; expires="), header);
		assertTrue(header.endsWith(" GMT; HttpOnly"), header);
		assertExpiresInAYear(header);
		String[] parts = decode(value);
		assertEquals("p", parts[0]);
		assertEquals("alice@163.com", parts[2]);
		assertEquals("", parts[5]);
	}

	@Test
	void deletesCookies() {
		new Cookies().delNeteaseCookie(res);
		assertTrue(Cookies.removeCookie(res, "P_INFO", ".d.example"));
		ArgumentCaptor<Cookie> captor = ArgumentCaptor.forClass(Cookie.class);
		// delNeteaseCookie is expected to add three Cookie objects and removeCookie one, in that
		// order.
		verify(res, times(4)).addCookie(captor.capture());
		String[] names = { "NTES_SESS", "NTES_PASSPORT", "S_INFO", "P_INFO" };
		for (int i = 0; i < 4; i++) {
			Cookie ck = captor.getAllValues().get(i);
			assertEquals(names[i], ck.getName());
			assertEquals("", ck.getValue());
			assertEquals(0, ck.getMaxAge());
			assertEquals("/", ck.getPath());
			// The first three use the fixed domain .portal.example because delNeteaseCookie takes
			// none; the removal uses the domain passed in.
			assertEquals(i < 3 ? ".portal.example" : ".d.example", ck.getDomain());
		}
	}
}
