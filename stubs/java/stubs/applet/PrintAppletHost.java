package stubs.applet;

import com.dc.bicenter.frontend.report.freereport.PrintApplet;

/**
 * Stand-in for the browser's applet plug-in (not available here): does what the report page's script does
 * with PrintApplet and no more: creates it, hands it the report URL and the session cookie (setUrlStr),
 * then calls print(...), printScope(...) or printScopePage(...), always with the default printer and a
 * known paper, so that no dialog is shown.
 * <pre>
 * PrintAppletHost &lt;reportUrl&gt; [all | pages &lt;spec&gt; | rows &lt;spec&gt; | part &lt;paper&gt;] [cookie]
 * </pre>
 * A JApplet needs a display (on a headless machine run it under xvfb-run); the printer is the stand-in in
 * stubs.printer (-Djava.awt.printerjob=stubs.printer.FilePrinterJob -Dprinter.output.dir=...).
 */
public class PrintAppletHost {
	public static void main(String[] args) {
		String url = args[0];
		String job = args.length > 1 ? args[1] : "all";
		String spec = args.length > 2 ? args[2] : "";
		String cookie = args.length > 3 ? args[3] : null;

		PrintApplet applet = new PrintApplet();
		applet.setUrlStr(url, cookie);
		// 默认打印机, 纸张, 页边距(cm: 左上右下), 保留, 打印页码, 每页打印标题/章节标题/表头/列表头/表尾, 保留
		if ("pages".equals(job))
			// ..., 列反选, 列范围, 行反选, 行范围, 页反选, 页范围, 保留
			applet.printScopePage(true, "A4纵向", 1, 1, 1, 1, false, true, false, false, false, true, false,
					true, "", true, "", false, spec, false);
		else if ("rows".equals(job))
			// ..., 列反选, 列范围, 行反选, 行范围, 保留
			applet.printScope(true, "A4纵向", 1, 1, 1, 1, false, true, false, false, false, true, false,
					true, "", false, spec, false);
		else if ("part".equals(job))
			applet.print(true, spec, 0, 0, 0, 0, false, false, false, false, false, false, false, false);
		else
			applet.print(true, "A4纵向", 1, 1, 1, 1, false, true, false, false, false, true, false, false);
		System.exit(0);
	}
}
