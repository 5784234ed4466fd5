/*
 * Decides whether a row, column or page index is printed, from comma-separated specs of numbers
 * and inclusive ranges such as "1,3,9-15". Each spec has an invert flag: a match prints unless
 * inverted, and an inverted spec prints everything it does not match. The four-argument
 * constructor leaves the page spec unset and page inversion false.
 */
package com.dc.bicenter.frontend.report.freereport;

public class PrintScope {
	private String rowSpec;
	private String colSpec;
	private String pageSpec;
	private boolean invertRow;
	private boolean invertCol;
	private boolean invertPage;

	public PrintScope(boolean invertRow, String rowSpec, boolean invertCol, String colSpec) {
		this.invertCol = invertCol;
		this.invertRow = invertRow;
		this.rowSpec = rowSpec;
		this.colSpec = colSpec;
	}

	public PrintScope(boolean invertRow, String rowSpec, boolean invertCol, String colSpec, boolean invertPage,
			String pageSpec) {
		this.invertCol = invertCol;
		this.invertRow = invertRow;
		this.invertPage = invertPage;
		this.rowSpec = rowSpec;
		this.colSpec = colSpec;
		this.pageSpec = pageSpec;
	}

	public boolean sholdPrintRow(long rowIndex) {
		if (matchesRange(rowIndex, rowSpec)) {
			return !invertRow;
		}
		return invertRow;
	}

	public boolean sholdPrintCol(int colIndex) {
		if (matchesRange(colIndex, colSpec)) {
			return !invertCol;
		}
		return invertCol;
	}

	public boolean shouldPrintPage(int pageNo) {
		if (matchesRange(pageNo, this.pageSpec)) {
			return !invertPage;
		}
		return invertPage;
	}

	/**
	 * Reads the end of each range as its number, so "1,3,9-15" gives 15. An inverted spec, or one
	 * with no parsable number, gives -1; unparsable pieces are skipped, and ASCII or full-width
	 * commas and dashes both separate.
	 */
	public long getMaxPrintRowIdx() {
		if (invertRow) {
			return -1;
		} else {
			String[] ranges = rowSpec.split("[,，]");
			int result = -1;
			for (String range : ranges) {
				String[] rng = range.split("[-－]");
				if (rng.length > 0) {
					String s = rng[0];
					if (rng.length > 1) {
						s = rng[1];
					}
					try {
						int t = Integer.parseInt(s.trim());
						if (t > result) {
							result = t;
						}
					} catch (Exception e) {
					}
				}
			}
			return result;
		}
	}

	private boolean matchesRange(long rowIndex, String rowSpec) {
		// 1,3,7,9-15,25,88-99
		if (!StringUtil.isNullOrBlank(StringUtil.grep("," + rowSpec + ",", String.format(",\\s*%d\\s*,", rowIndex)))) {
			return true;
		}

		// Otherwise each a-b range is tested inclusively; index 10 falls in 9-15 and matches.
		String[] ranges = StringUtil.greps(rowSpec, "\\d+-\\d+");
		for (String range : ranges) {
			String[] r = range.split("-");
			Integer min, max;
			try {
				min = Integer.parseInt(r[0]);
				max = Integer.parseInt(r[1]);

				if (rowIndex >= min && rowIndex <= max) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}
}
