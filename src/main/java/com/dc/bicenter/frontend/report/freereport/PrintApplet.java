/*
 * Swing applet that turns a flat list of positional print arguments into a PrintSetting and hands
 * it to one of the ReportPrinter subclasses, along with the report URL and cookie stored earlier
 * by setUrlStr. setUrlStr has to run before any public print method, because each of them reads
 * the url and cookie fields. The paper spec picks the printer: a spec containing "套打" goes to
 * ReportPartPrinter, and any other spec goes to the plain, scope or page-scope printer. Exceptions
 * thrown by print() are caught and written to standard error, so callers get no failure signal.
 * The static samples build their settings by hand, and main reaches one of them.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.awt.print.PrinterException;

import javax.swing.JApplet;

public class PrintApplet extends JApplet {
	private static final long serialVersionUID = -2440231468258230660L;

	@Override
	public void init() {
		super.init();
		System.out.println("base url : " + this.getCodeBase().toString());
	}

	/**
	 * Report address and cookie text copied in by setUrlStr; both stay null until it is called,
	 * and every instance print path passes them to the printer unchanged.
	 */
	private String url;
	private String cookie;

	public void setUrlStr(String url, String cookie) {

		this.url = url;
		this.cookie = cookie;
	}

	/**
	 * The pattern stops at ';', ',', '=' or a space, so "a=1; JSESSIONID=AB12; b=2" matches
	 * "JSESSIONID=AB12" and yields "AB12"; with no match the result is null.
	 */
	private static String extractSessionId(String sessionId) {
		String jSid = StringUtil.grep(sessionId, "JSESSIONID=[^;,= ]+");
		if (jSid == null)
			return null;
		return jSid.replace("JSESSIONID=", "");
	}

	/**
	 * Positional mapping: b1 selects the default printer, s is the paper spec, d1 to d4 are the
	 * left, top, right and bottom margins, and b3 to b8 are the six per-page options in
	 * setPrintHoby order.
	 */
	public void print(boolean b1, String s, double d1, double d2, double d3, double d4, boolean b2, boolean b3,
			boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9) {
		PrintSetting setting = new PrintSetting();
		setting.setUseDefaultPrinter(b1);
		setting.setPaperSpec(s);
		setting.setMarginSetting(d1, d2, d3, d4);
		setting.setPrintHoby(b3, b4, b5, b6, b7, b8);
		ReportPrinter printer = null;

		// This runs before the try block, so a null paper spec throws its NullPointerException
		// straight to the caller.
		if (setting.getPaperSpec().indexOf("套打") >= 0) {
			printer = new ReportPartPrinter();
		} else {
			printer = new ReportPrinter();
		}
		printer.setPrintSetting(setting);

		printer.reportUrl = url;
		printer.setCookie(cookie);
		try {
			printer.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument order differs from the parameter order: b11 lands in printWithScope's b9 slot,
	 * and the scope is built from b10, s3, b9, s2.
	 */
	public void printScope(boolean b1, String s, double d1, double d2, double d3, double d4, boolean b2, boolean b3,
			boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9, String s2, boolean b10, String s3,
			boolean b11) {
		printWithScope(b1, s, d1, d2, d3, d4, b2, b3, b4, b5, b6, b7, b8, b11, new PrintScope(b10, s3, b9, s2));
	}

	/**
	 * Same as the 21-argument overload with b12 fixed to false.
	 */
	public void printScopePage(boolean b1, String s, double d1, double d2, double d3, double d4, boolean b2, boolean b3,
			boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9, String s2, boolean b10, String s3,
			boolean b11, String pageSpec, boolean reserved) {
		printScopePage(b1, s, d1, d2, d3, d4, b2, b3, b4, b5, b6, b7, b8, b9, s2, b10, s3, b11, pageSpec, reserved,
				false);
	}

	public void printScopePage(boolean b1, String s, double d1, double d2, double d3, double d4, boolean b2, boolean b3,
			boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9, String s2, boolean b10, String s3,
			boolean b11, String pageSpec, boolean reserved, boolean b12) {
		// The six-argument PrintScope also takes b11 and pageSpec, which printScope's
		// four-argument form omits.
		PrintScope scope = new PrintScope(b10, s3, b9, s2, b11, pageSpec);

		System.out.println();
		System.out.println(pageSpec);

		printWithScopeAndFlag(b1, s, d1, d2, d3, d4, b2, b3, b4, b5, b6, b7, b8, reserved, scope, b12);
	}

	private void printWithScopeAndFlag(boolean b1, String s, double d1, double d2, double d3, double d4, boolean b2,
			boolean b3, boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean reserved, PrintScope scope,
			boolean b9) {
		PrintSetting setting = buildSetting(b1, s, d1, d2, d3, d4, b2, b3, b4, b5, b6, b7, b8);

		ReportPrinter printer = null;

		// With "套打" in the spec, the scope is not given to the printer at all, because
		// ReportPartPrinter is built without it.
		if (setting.getPaperSpec().indexOf("套打") >= 0) {
			printer = new ReportPartPrinter();
		} else {
			printer = new ReportPageScopePrinter(scope);
		}
		printer.setPrintSetting(setting);

		printer.reportUrl = url;
		printer.setCookie(cookie);
		// Only this path forwards the only-current-data-page flag, which arrives as
		// printScopePage's b12.
		printer.setOnlyPrintCurDataPage(b9);
		try {
			printer.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void printWithScope(boolean b1, String s, double d1, double d2, double d3, double d4, boolean b2,
			boolean b3, boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9, PrintScope scope) {
		PrintSetting setting = buildSetting(b1, s, d1, d2, d3, d4, b2, b3, b4, b5, b6, b7, b8);

		ReportPrinter printer = null;

		if (setting.getPaperSpec().indexOf("套打") >= 0) {
			printer = new ReportPartPrinter();
		} else {
			printer = new ReportScopePrinter(scope);
		}
		printer.setPrintSetting(setting);

		printer.reportUrl = url;
		printer.setCookie(cookie);
		try {
			printer.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by both scope paths, with the same slot order as print's b1 to b8; margins go in as
	 * centimetres.
	 */
	private PrintSetting buildSetting(boolean useDefault, String paper, double left, double top, double right,
			double bottom, boolean reserved, boolean printPageNo, boolean printTitlePerPage,
			boolean printSectionTitlePerPage, boolean printGridHeaderPerPage, boolean printColHeaderPerPage,
			boolean printFooterPerPage) {
		PrintSetting setting = new PrintSetting();
		setting.setUseDefaultPrinter(useDefault);
		setting.setPaperSpec(paper);
		setting.setMarginSetting(left, top, right, bottom);
		setting.setPrintHoby(printPageNo, printTitlePerPage, printSectionTitlePerPage, printGridHeaderPerPage,
				printColHeaderPerPage, printFooterPerPage);
		return setting;
	}

	/**
	 * No PrintSetting is assigned before printing, unlike the parameterised overloads.
	 */
	public void print() {
		ReportPrinter printer = new ReportPrinter();
		printer.reportUrl = url;
		printer.setCookie(cookie);
		try {
			printer.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like print() but always with ReportPartPrinter, whatever the paper spec.
	 */
	public void print1() {
		ReportPartPrinter rp = new ReportPartPrinter();
		rp.reportUrl = url;
		rp.setCookie(cookie);
		try {
			rp.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		runScopeSample();
	}

	/**
	 * Runs outside the applet, with a registered wide paper, a scope of "1-4", a fixed local
	 * report URL and no cookie.
	 */
	private static void runScopeSample() {
		PrintSetting setting = new PrintSetting();
		setting.setPaperSpec("宽行(381)");

		setting.setMarginSetting(0.5, 0.5, 2.0, 0.5);
		setting.setPrintGridHeaderPerPage(true);
		setting.setPrintSectionTitlePerPage(true);

		PrintScope scope = new PrintScope(false, "1-4", true, "");
		ReportPrinter printer = new ReportScopePrinter(scope);
		printer.reportUrl = "http://localhost:8080/bicenterfin/RegularReport?type=testSuit/test.static.header.xls&code=汉语&branch=0203&day=20110331&cur=CNY";
		printer.setPrintSetting(setting);
		try {
			printer.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The bracketed 24.1cm by 9.3cm text becomes the page size through getPaperSetting's custom
	 * branch; no report URL is set here.
	 */
	private static void runCustomPaperSample() {
		PrintSetting setting = new PrintSetting();

		setting.setPaperSpec("自定义(24.1cm * 9.3cm)");

		setting.setPrintPageNo(true);
		setting.setMarginSetting(0.0, 0.0, 0.0, 0.0);
		setting.setPrintSectionTitlePerPage(true);
		ReportPrinter printer = new ReportPrinter();
		printer.setPrintSetting(setting);
		try {
			printer.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses ReportPartPrinter directly with a registered paper spec and no report URL.
	 */
	private static void runPartSample() {
		PrintSetting setting = new PrintSetting();
		setting.setPaperSpec("宽行(381)");
		setting.setPrintSectionTitlePerPage(true);
		ReportPrinter printer = new ReportPartPrinter();
		printer.setPrintSetting(setting);
		try {
			printer.print();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
