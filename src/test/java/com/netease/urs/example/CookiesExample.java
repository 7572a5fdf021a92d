/*
 * Runs a demo servlet in embedded Jetty that drives the Cookies helpers through plain GET
 * requests, choosing the action from the path after the servlet mapping. /login reads its query
 * parameters and sets the session cookie. It also sets the persistent cookie when persist is 1,
 * then sets both info cookies and prints the session value. /whoami prints what each cookie reader
 * finds in the request, /logout clears the cookies again, and any other path answers with an empty
 * text body.
 */
package com.netease.urs.example;

import com.netease.urs.userinfo.UrsInfo;
import com.netease.urs.util.Cookies;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * An example, not a test: a servlet in embedded Jetty that logs a user in (/login), reads the
 * cookies back (/whoami) and logs out (/logout). Start it with mvn -B -q test-compile exec:java
 */
public class CookiesExample extends HttpServlet {

	/**
	 * Cookie domain for every cookie set here and for the P_INFO removal; delNeteaseCookie takes
	 * no domain, and CookiesTest expects it to use this same value.
	 */
	static final String DOMAIN = ".portal.example";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.setContentType("text/plain");
		String path = req.getPathInfo();
		if ("/login".equals(path)) {
			String user = req.getParameter("user");
			String ip = req.getParameter("ip");
			String mobile = req.getParameter("mobile");
			// A missing or non-numeric pdt, gender, birth, persist or auto parameter throws
			// NumberFormatException out of doGet.
			long pdt = Long.parseLong(req.getParameter("pdt"));
			int gender = Integer.parseInt(req.getParameter("gender"));
			long birth = Long.parseLong(req.getParameter("birth"));
			int persist = Integer.parseInt(req.getParameter("persist"));
			String sess = Cookies.setAndReturnLoginCookie(user, ip, pdt, mobile, gender, birth, res, DOMAIN);
			if (persist == 1) {
				Cookies.setAndReturnPersistCookie(user, ip, mobile, pdt, res, DOMAIN);
			}
			Cookies.setInfoCookie(res, DOMAIN, new UrsInfo(user, gender, birth), req.getParameter("product"),
					persist, Integer.parseInt(req.getParameter("auto")));
			res.getWriter().println(sess);
		} else if ("/whoami".equals(path)) {
			Cookies cookies = new Cookies();
			res.getWriter().println(Cookies.NTES_COOKIE + " " + cookies.getNeteaseCookie(req));
			res.getWriter().println(Cookies.PASSPORT_COOKIE + " " + Cookies.getPersistCookie(req));
			res.getWriter().println(Cookies.P_INFO_COOKIE + " " + Cookies.getPInfoCookie(req));
			res.getWriter().println("NETEASE_SSN " + cookies.getDataMiningCookie(req));
		} else if ("/logout".equals(path)) {
			new Cookies().delNeteaseCookie(res);
			Cookies.removeCookie(res, Cookies.P_INFO_COOKIE, DOMAIN);
		}
	}

	public static void main(String[] args) throws Exception {
		// Port from the first argument, else 8080; join below blocks the main thread until the
		// server stops.
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(CookiesExample.class, "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
