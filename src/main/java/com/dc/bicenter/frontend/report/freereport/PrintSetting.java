/*
 * Holds the paper, margin and per-page print options that the applet fills and the report printers
 * read, plus a free-form property map. getPaperSetting resolves the paper spec string on demand.
 * Specs containing "套打" or "自定义" carry their own size in brackets, registered names map to entries
 * in the static Papers table, and any other spec yields null. Margins are kept in centimetres and
 * converted to points only when getPageMargin is called. Papers is static and shared by all
 * instances, so addPaper affects every setting in the process.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.print.EdgeSetting;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashMap;

public class PrintSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * isRegisteredPaper matches these whole and case-insensitively; each one contains one of the
	 * Papers keys that getPaperSetting searches for.
	 */
	public static final String[] RegisterPapers = new String[] { "A4纵向", "A4横向", "宽行(381)", "窄行(241)" };

	public static class PaperSetting implements Serializable {
		private static final long serialVersionUID = 1L;

		public String paperName;
		// 0 -- horizontal, 1 -- vertical
		public int orientation = 1;
		/**
		 * simple size
		 */
		public Rectangle size;
	}

	/**
	 * Registered specs receive these Rectangle objects themselves, not copies, so changing a
	 * returned size changes the table for everyone.
	 */
	public final static HashMap<String, Rectangle> Papers;

	static {
		Papers = new HashMap<String, Rectangle>();
		Papers.put("A4", new Rectangle(0, 0, 595, 842));
		Papers.put("381", new Rectangle(0, 0, (int) Math.round(1079.99784), 792));
		Papers.put("241", new Rectangle(0, 0, (int) Math.round(683.14824), 792));
	}

	/**
	 * Overwrites any entry with the same name; getPaperSetting only looks up the keys "A4", "381"
	 * and "241".
	 */
	public static void addPaper(String paperName, Rectangle rect) {
		Papers.put(paperName, rect);
	}

	/**
	 * Defaults to 1 on each edge, in the centimetre units that getPageMargin converts.
	 */
	EdgeSetting<Double> margin = new EdgeSetting<Double>(1d, 1d, 1d, 1d);
	HashMap<String, Object> properties = new HashMap<String, Object>();

	boolean useDefaultPrinter;
	boolean fitPaper;
	String paperSpec = "";
	boolean pagging = true;

	/**
	 * Checks whether the paper spec is one of the registered paper types.
	 */
	public static boolean isRegisteredPaper(String paperSpec) {
		for (String s : RegisterPapers) {
			if (s.equalsIgnoreCase(paperSpec)) {
				return true;
			}
        }
		return false;
	}

	/**
	 * Returns null for an unknown name; a value of the wrong type only fails with
	 * ClassCastException where the caller assigns it.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String name) {
		return (T) this.properties.get(name);
	}

	public void setProperty(String name, Object value) {
		this.properties.put(name, value);
	}

	public EdgeSetting<Double> getMarginSetting() {
		return this.margin;
	}

	public void setMarginSetting(EdgeSetting<Double> setting) {
		this.margin = setting;
	}

	/**
	 * Writes into the current EdgeSetting rather than replacing it, so an object passed earlier to
	 * the other overload is changed too.
	 */
	public void setMarginSetting(double left, double top, double right, double bottom) {
		this.margin.setLeft(left);
		this.margin.setTop(top);
		this.margin.setRight(right);
		this.margin.setBottom(bottom);
	}

	/**
	 * For example, 0.5 is formatted as "0.500000cm" and handed to PtUtil, which does the unit
	 * conversion.
	 */
	private int cmToPoints(double cm) {
		String modifier = String.format("%fcm", cm);
		return PtUtil.toPts(modifier, null, null);
	}

	/**
	 * convert cm to points
	 */
	public EdgeSetting<Integer> getPageMargin() {
		return new EdgeSetting<Integer>(cmToPoints(this.margin.getLeft()), cmToPoints(this.margin.getTop()),
				cmToPoints(this.margin.getRight()), cmToPoints(this.margin.getBottom()));
	}

	public String getPaperSpec() {
		return paperSpec;
	}

	public void setPaperSpec(String value) {
		this.paperSpec = value;
	}

	public PaperSetting getPaperSetting() {
		// The custom branch is tested first, so a spec with both a custom marker and a registered
		// name uses its bracketed size.
		if (paperSpec.indexOf("套打") >= 0 || paperSpec.indexOf("自定义") >= 0) {
			PaperSetting setting = new PaperSetting();
			// The greedy pattern spans from the first opening bracket, half- or full-width, to the
			// last closing one.
			String paperSize = StringUtil.grep(paperSpec, "[(（].*[)）]");
			if (!StringUtil.isNullOrBlank(paperSize)) {
				paperSize = paperSize.trim();
				// Strips the two bracket characters: "自定义(24.1cm * 9.3cm)" leaves "24.1cm *
				// 9.3cm", which is split on '*' into width "24.1cm" and height "9.3cm" after
				// trimming.
				paperSize = paperSize.substring(1, paperSize.length() - 1);
				String[] tokens = paperSize.split("[*]");
				try {
					setting.size = new Rectangle(0, 0, PtUtil.toPts(tokens[0].trim(), null, null),
							PtUtil.toPts(tokens[1].trim(), null, null));
				} catch (Exception e) {
					e.printStackTrace();
					// Copied, so that widening it leaves the shared A4 entry untouched.
					setting.size = new Rectangle(Papers.get("A4"));
					setting.size.width = PtUtil.toPts("38.1cm", null, null);
				}
			} else {
				setting.size = new Rectangle(Papers.get("A4"));
				setting.size.width = PtUtil.toPts("38.1cm", null, null);
			}
			return setting;
		} else if (isRegisteredPaper(paperSpec)) {
			PaperSetting setting = new PaperSetting();
			// The search is case-sensitive although registration is not, so "a4纵向" registers,
			// finds no "A4" here, and lands in the final else, which also gives A4.
			if (paperSpec.indexOf("A4") >= 0) {
				setting.paperName = "A4";
				setting.size = Papers.get("A4");
			} else if (paperSpec.indexOf("381") >= 0) {
				setting.paperName = "381";
				setting.size = Papers.get("381");
			} else if (paperSpec.indexOf("241") >= 0) {
				setting.paperName = "241";
				setting.size = Papers.get("241");
			} else {
				setting.paperName = "A4";
				setting.size = Papers.get("A4");
			}

			// Only the "横" character switches to orientation 0; the other three registered names
			// keep 1.
			if (paperSpec.indexOf("横") >= 0) {
				setting.orientation = 0;
			} else {
				setting.orientation = 1;
			}

			return setting;
		} else {
			// An unregistered spec without a custom marker gives null, so callers must handle a
			// missing paper setting.
			return null;
		}
	}

	public boolean isUseDefaultPrinter() {
		return useDefaultPrinter;
	}

	public void setUseDefaultPrinter(boolean value) {
		this.useDefaultPrinter = value;
	}

	public boolean isFitPaper() {
		return this.fitPaper;
	}

	public void setFitPaper(boolean value) {
		this.fitPaper = value;
	}

	public boolean isPagging() {
		return pagging;
	}

	public void setPagging(boolean value) {
		this.pagging = value;
	}

	public void setPrintHoby(boolean printPageNo, boolean printTitlePerPage, boolean printSectionTitlePerPage, boolean printGridHeaderPerPage, boolean printGridColHeaderPerPage, boolean printGridFooterPerPage) {
		this.printPageNo = printPageNo;
		this.printTitlePerPage = printTitlePerPage;
		this.printSectionTitlePerPage = printSectionTitlePerPage;
		this.printGridHeaderPerPage = printGridHeaderPerPage;
		this.printGridColHeaderPerPage = printGridColHeaderPerPage;
		this.printGridFooterPerPage = printGridFooterPerPage;
	}

	/**
	 * By default only the grid column header repeats on each page, until setPrintHoby or a setter
	 * changes these flags.
	 */
	boolean printPageNo = false;
	boolean printTitlePerPage = false;
	boolean printSectionTitlePerPage = false;
	boolean printGridHeaderPerPage = false;
	boolean printGridColHeaderPerPage = true;
	boolean printGridFooterPerPage = false;

	public boolean isPrintPageNo() {
		return printPageNo;
	}

	public void setPrintPageNo(boolean value) {
		this.printPageNo = value;
	}

	public boolean isPrintTitlePerPage() {
		return printTitlePerPage;
	}

	public void setPrintTitlePerPage(boolean value) {
		this.printTitlePerPage = value;
	}

	public boolean isPrintSectionTitlePerPage() {
		return printSectionTitlePerPage;
	}

	public void setPrintSectionTitlePerPage(boolean value) {
		this.printSectionTitlePerPage = value;
	}

	public boolean isPrintGridHeaderPerPage() {
		return printGridHeaderPerPage;
	}

	public void setPrintGridHeaderPerPage(boolean value) {
		this.printGridHeaderPerPage = value;
	}

	public boolean isPrintGridColHeaderPerPage() {
		return printGridColHeaderPerPage;
	}

	public void setPrintGridColHeaderPerPage(boolean value) {
		this.printGridColHeaderPerPage = value;
	}

	public boolean isPrintGridFooterPerPage() {
		return printGridFooterPerPage;
	}

	public void setPrintGridFooterPerPage(boolean value) {
		this.printGridFooterPerPage = value;
	}
}
