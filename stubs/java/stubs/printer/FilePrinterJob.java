package stubs.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for a printer (a device, not available here): a PrinterJob whose print() lays out each page of
 * the Pageable and writes it as page-N.png into the folder named by the system property printer.output.dir;
 * printDialog() and pageDialog() answer without a window (accept, page format unchanged).
 * -Djava.awt.printerjob=stubs.printer.FilePrinterJob selects it; the JDK itself does not create it from the
 * class path (Java 8 looks the name up with the boot class loader, JDK 17 ignores the property), so
 * {@link FilePrintService} offers it to the JDK's own PrinterJob as the default print service.
 */
public class FilePrinterJob extends PrinterJob {
	private Pageable pageable;
	private String jobName = "print";
	private int copies = 1;
	private boolean cancelled;

	@Override
	public void setPrintable(Printable painter) {
		setPrintable(painter, defaultPage());
	}

	@Override
	public void setPrintable(Printable painter, PageFormat format) {
		Book book = new Book();
		book.append(painter, format, Pageable.UNKNOWN_NUMBER_OF_PAGES);
		pageable = book;
	}

	@Override
	public void setPageable(Pageable document) {
		pageable = document;
	}

	@Override
	public boolean printDialog() {
		return true;
	}

	@Override
	public PageFormat pageDialog(PageFormat page) {
		return page;
	}

	@Override
	public PageFormat defaultPage(PageFormat page) {
		return (PageFormat) page.clone();
	}

	@Override
	public PageFormat validatePage(PageFormat page) {
		return page;
	}

	@Override
	public void print() throws PrinterException {
		File dir = new File(System.getProperty("printer.output.dir", "target/printed"));
		dir.mkdirs();
		int n = pageable.getNumberOfPages();
		for (int i = 0; (n == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < n) && !cancelled; i++) {
			PageFormat pf = pageable.getPageFormat(i);
			BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setColor(Color.BLACK);
			int r = pageable.getPrintable(i).print(g, pf, i);
			g.dispose();
			if (r == Printable.NO_SUCH_PAGE)
				break;
			try {
				ImageIO.write(img, "png", new File(dir, "page-" + (i + 1) + ".png"));
			} catch (IOException e) {
				throw new PrinterException(e.getMessage());
			}
		}
	}

	@Override
	public void setCopies(int copies) {
		this.copies = copies;
	}

	@Override
	public int getCopies() {
		return copies;
	}

	@Override
	public String getUserName() {
		return System.getProperty("user.name");
	}

	@Override
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	@Override
	public String getJobName() {
		return jobName;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
