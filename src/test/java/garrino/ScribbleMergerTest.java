/*
 * Tests ScribbleMerger.Merge in each mode: 'n' writes a new PDF, 's' keeps only scribbled pages,
 * 'm' writes a new folder with the manifest, 'e' rewrites the folder's PDF in place and 'r' puts
 * the PDF where the folder was. Every test builds the same small iRex folder in a temporary
 * directory. Results are checked by page count and by searching the raw page content streams for
 * drawing operators.
 */
package garrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScribbleMergerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An iRex folder: book.pdf of three A4 pages, its manifest, and strokes on pages 1 and 3. */
	static File makeIRexFolder(File dir) throws Exception {
		dir.mkdirs();
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, new FileOutputStream(new File(dir, "book.pdf")));
		document.open();
		// A paragraph per page gives three pages, as the tests assert with pages().
		for (int nPage=1; nPage<=3; nPage++) {
			document.newPage();
			document.add(new Paragraph("Text of page " + nPage));
		}
		document.close();
		write(new File(dir, "manifest.xml"), "<package><index><pagelist><startpage>book.pdf</startpage></pagelist></index></package>");
		// Point data is triples of x, y and pressure. Page 1 has a two-point black stroke at zoom
		// 50. Page 2 has no strokes. Page 3 has one-point strokes on layers 1 and 0.
		write(new File(dir, "scribble.irx"), "<scribbles><pages>"
				+ "<page id=\"1\"><strokes><stroke color=\"#000000\" layer=\"0\" penSize=\"3\" linestyle=\"solid\" zoom=\"50\">"
				+ "100 200 0\n150 250 0</stroke></strokes></page>"
				+ "<page id=\"2\"><strokes/></page>"
				+ "<page id=\"3\"><strokes><stroke color=\"#555555\" layer=\"1\" penSize=\"2\" linestyle=\"solid\" zoom=\"100\">"
				+ "10 20 0</stroke><stroke color=\"#AAAAAA\" layer=\"0\" penSize=\"2\" linestyle=\"solid\" zoom=\"100\">"
				+ "30 40 0</stroke></strokes></page></pages></scribbles>");
		// Written so the 'e' test can check that this file is removed as well.
		write(new File(dir, "scribble.xml"), "<scribbles/>");
		return dir;
	}

	static void write(File file, String strText) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(strText);
		writer.close();
	}

	/**
	 * Maps only black. The other grays fall back to their own colour through Color.decode.
	 */
	static ColorMap redBlack() {
		ColorMap map = new ColorMap();
		map.put("#000000", Color.RED);
		return map;
	}

	static String content(File pdf, int nPage) throws Exception {
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		// ISO-8859-1 maps each byte to one char, so PDF operators can be searched as plain text.
		String strContent = new String(reader.getPageContent(nPage), "ISO-8859-1");
		reader.close();
		return strContent;
	}

	static int pages(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		int nPages = reader.getNumberOfPages();
		reader.close();
		return nPages;
	}

	@Test
	public void createNewKeepsEveryPageAndDrawsMappedStrokesOverAndUnder() throws Exception {
		File dir = makeIRexFolder(tmp.newFolder("book"));
		File out = new File(tmp.getRoot(), "output.pdf");
		assertTrue(ScribbleMerger.Merge(dir.getPath(), out.getPath(), 'n', redBlack()));

		assertEquals(3, pages(out));
		// point 100,200 at zoom 50 on an A4 page (842 high); width 3 * 100 / 50; black mapped to red
		String strPage1 = content(out, 1);
		// Zoom 50 gives scale 100 / 50 = 2: x = 0 + 100 * 2 = 200 and y = 842 - 200 * 2 = 442. "1
		// J" and "1 j" are the round cap and join.
		assertTrue(strPage1, strPage1.contains("1 0 0 RG\n6 w\n1 J\n1 j\n200 442 m"));
		// Page 2 has no strokes, so its content holds no moveto operator.
		assertFalse(content(out, 2).contains(" m\n"));
		// layer 1 goes under the page's text, layer 0 over it; unmapped grays keep their colour
		String strPage3 = content(out, 3);
		int nText = strPage3.indexOf("Text of page 3");
		// At zoom 100 the point 10,20 lands at 10, 842 - 20 = 822. The layer 1 stroke must come
		// before the page text in the stream.
		assertTrue(strPage3, strPage3.indexOf("10 822 m") >= 0 && strPage3.indexOf("10 822 m") < nText);
		// 30,40 becomes 30, 842 - 40 = 802, drawn after the text because it is on layer 0.
		assertTrue(strPage3.indexOf("30 802 m") > nText);
		// #555555 isn't mapped; 0x55 = 85 and 85 / 255 gives 0.33333 for each channel.
		assertTrue(strPage3.contains("0.33333 0.33333 0.33333 RG"));
		// A new PDF leaves the source folder's scribbles untouched.
		assertTrue(new File(dir, "scribble.irx").exists());
	}

	@Test
	public void scribbledPagesOnlyAreNumbered() throws Exception {
		File dir = makeIRexFolder(tmp.newFolder("book"));
		File out = new File(tmp.getRoot(), "only.pdf");
		assertTrue(ScribbleMerger.Merge(dir.getPath(), out.getPath(), 's', redBlack()));

		assertEquals(2, pages(out));
		// Each kept page is labelled with its original page number over the total: page 3 of the
		// source shows "(3 / 3)".
		assertTrue(content(out, 1).contains("(1 / 3)"));
		assertTrue(content(out, 1).contains("200 442 m"));
		assertTrue(content(out, 2).contains("(3 / 3)"));
	}

	@Test
	public void keepManifestWritesANewFolder() throws Exception {
		File dir = makeIRexFolder(tmp.newFolder("book"));
		File out = new File(tmp.getRoot(), "copy");
		// The PDF in the new folder takes the folder's name, here copy.pdf.
		assertTrue(ScribbleMerger.Merge(dir.getPath(), out.getPath(), 'm', redBlack()));

		assertEquals(new String(Files.readAllBytes(new File(dir, "manifest.xml").toPath())),
				new String(Files.readAllBytes(new File(out, "manifest.xml").toPath())));
		assertEquals(3, pages(new File(out, "copy.pdf")));
		assertTrue(content(new File(out, "copy.pdf"), 1).contains("200 442 m"));
		// an existing folder is refused
		assertFalse(ScribbleMerger.Merge(dir.getPath(), out.getPath(), 'm', redBlack()));
	}

	@Test
	public void mergeInExistingReplacesThePdfAndDropsTheScribbles() throws Exception {
		File dir = makeIRexFolder(tmp.newFolder("book"));
		// 'e' takes no destination, so null is passed.
		assertTrue(ScribbleMerger.Merge(dir.getPath(), null, 'e', redBlack()));

		assertTrue(content(new File(dir, "book.pdf"), 1).contains("200 442 m"));
		assertFalse(new File(dir, "scribble.irx").exists());
		assertFalse(new File(dir, "scribble.xml").exists());
		assertTrue(new File(dir, "manifest.xml").exists());
	}

	@Test
	public void replaceAllPutsThePdfInPlaceOfTheFolder() throws Exception {
		File dir = makeIRexFolder(tmp.newFolder("book"));
		assertTrue(ScribbleMerger.Merge(dir.getPath(), dir.getPath(), 'r', redBlack()));

		assertTrue(dir.isFile());
		assertEquals(3, pages(dir));
		assertTrue(content(dir, 1).contains("200 442 m"));
	}

	@Test
	public void invalidInputOrFailedMergeWritesNothing() throws Exception {
		File dir = makeIRexFolder(tmp.newFolder("book"));
		File out = new File(tmp.getRoot(), "output.pdf");
		// Without scribble.irx the merge fails and must not create the output file.
		new File(dir, "scribble.irx").delete();
		assertFalse(ScribbleMerger.Merge(dir.getPath(), out.getPath(), 'n', null));
		assertFalse(out.exists());

		// the destination may not be the source folder
		write(new File(dir, "scribble.irx"), "<scribbles/>");
		assertFalse(ScribbleMerger.Merge(dir.getPath(), dir.getPath(), 'n', null));

		// a scribble file that can't be read leaves the originals of 'e' and 'r' in place
		write(new File(dir, "scribble.irx"), "<scribbles><page id=\"1\">");
		long nPdfLength = new File(dir, "book.pdf").length();
		assertFalse(ScribbleMerger.Merge(dir.getPath(), null, 'e', null));
		assertFalse(ScribbleMerger.Merge(dir.getPath(), dir.getPath(), 'r', null));
		assertTrue(dir.isDirectory());
		assertTrue(new File(dir, "scribble.irx").exists());
		assertEquals(nPdfLength, new File(dir, "book.pdf").length());
	}
}
