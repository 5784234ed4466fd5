package stubs.printer;

import java.awt.print.Pageable;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for the printer device, seen by the JDK's own PrinterJob: PrinterJob.getPrinterJob() does not
 * create the class named by java.awt.printerjob from the class path (JDK 17 ignores the property), so the
 * printer is offered as a print service instead. {@link Lookup} (registered in
 * src/test/resources/META-INF/services/javax.print.PrintServiceLookup) offers it as the default printer while
 * -Djava.awt.printerjob=stubs.printer.FilePrinterJob is set; the JDK's job hands it the Pageable, and
 * {@link FilePrinterJob} lays out each page into page-N.png in the folder -Dprinter.output.dir.
 * The JDK's printDialog()/pageDialog() still need a window: print with the default printer and a known paper.
 */
public class FilePrintService implements PrintService {
	private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PAGEABLE,
			DocFlavor.SERVICE_FORMATTED.PRINTABLE };

	/** Offers the file printer while java.awt.printerjob names FilePrinterJob. */
	public static class Lookup extends PrintServiceLookup {
		private static final PrintService SERVICE = new FilePrintService();

		private static boolean active() {
			return FilePrinterJob.class.getName().equals(System.getProperty("java.awt.printerjob"));
		}

		@Override
		public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
			return active() && (flavor == null || SERVICE.isDocFlavorSupported(flavor)) ? getPrintServices() : new PrintService[0];
		}

		@Override
		public PrintService[] getPrintServices() {
			return active() ? new PrintService[] { SERVICE } : new PrintService[0];
		}

		@Override
		public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
			return new MultiDocPrintService[0];
		}

		@Override
		public PrintService getDefaultPrintService() {
			return active() ? SERVICE : null;
		}
	}

	@Override
	public String getName() {
		return "file printer";
	}

	@Override
	public DocPrintJob createPrintJob() {
		final PrintService service = this;
		return new DocPrintJob() {
			@Override
			public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
				try {
					FilePrinterJob job = new FilePrinterJob();
					job.setPageable((Pageable) doc.getPrintData());
					job.print();
				} catch (Exception e) {
					throw new PrintException(e);
				}
			}

			@Override
			public PrintService getPrintService() {
				return service;
			}

			@Override
			public PrintJobAttributeSet getAttributes() {
				return new HashPrintJobAttributeSet();
			}

			@Override
			public void addPrintJobListener(PrintJobListener listener) {
			}

			@Override
			public void removePrintJobListener(PrintJobListener listener) {
			}

			@Override
			public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
			}

			@Override
			public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
			}
		};
	}

	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		return new HashPrintServiceAttributeSet();
	}

	@Override
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return null;
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		for (DocFlavor f : FLAVORS)
			if (f.equals(flavor))
				return true;
		return false;
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[0];
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return false;
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return null;
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return false;
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}
}
