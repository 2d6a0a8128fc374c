/*
 * Merges handwritten strokes from an XML scribble file into a PDF and writes the result as a new
 * PDF. The static Merge checks that the input folder holds manifest.xml and scribble.irx, and
 * finds the PDF named by the manifest's startpage element. It then builds an instance and calls
 * the instance Merge, which runs ParseXml to fill the page list and map, and then MergeScribbles
 * to stamp strokes onto pages. The merge-type character decides where the result goes: into a new
 * folder, into a new file, into a file with only the scribbled pages, over the source PDF, or in
 * place of the whole folder.
 */
package garrino;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScribbleMerger {
	
	/**
	 * Source PDF path; the instance Merge compares it with the output path so the source is not
	 * overwritten.
	 */
	String strPdfSource;
	String strScribbleXmlPath;
	
	/**
	 * Colour map handed to each page's AddScribbles; it stays null until the instance Merge stores
	 * the caller's map.
	 */
	HashMap mapColors;
	
	/**
	 * Scribble pages in XML order, read by the scribble-only output mode.
	 */
	ArrayList arrScribblePages;
	/**
	 * The same pages keyed by boxed page id, read by the full-copy mode; if two pages share an id,
	 * the later one wins here but both stay in the list.
	 */
	HashMap mapScribblePages;

	public ScribbleMerger(String strPdfSource, String strScribbleXmlPath) {
		this.strPdfSource = strPdfSource;
		this.strScribbleXmlPath = strScribbleXmlPath;
		
		arrScribblePages = new ArrayList();
		mapScribblePages = new HashMap();
		mapColors = null;
	}

	/**
	 * Returns false when the output is null, when it equals the source path after ".pdf" is added,
	 * or when the XML fails to parse. For example "out" becomes "out.pdf", while "OUT.PDF" is kept
	 * because the check lower-cases the name; the equality test compares strings, not files.
	 */
	public boolean Merge(String strOutput, HashMap mapColors, boolean bScribblePagesOnly) {
		if (strOutput == null) return false;
		this.mapColors = mapColors;
		if (! strOutput.toLowerCase().endsWith(".pdf")) {
			strOutput += ".pdf";
		}
		if (strOutput.equals(strPdfSource)) {
			return false;
		}
		
		if (! ParseXml()) {
			return false;
		}
				
		return MergeScribbles(strOutput, bScribblePagesOnly);
	}
	
	/**
	 * Clears both collections first so a repeated call does not add pages twice; a missing file or
	 * any parse error gives false.
	 */
	protected boolean ParseXml() {
		arrScribblePages.clear();
		mapScribblePages.clear();
		try {
			File file = new File(strScribbleXmlPath);
			if (!file.exists()){
				return false;
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entity resolution is turned off for the scribble XML.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();
			NodeList nodePages = doc.getElementsByTagName("page");
			int nPageCount = nodePages.getLength();
			arrScribblePages.ensureCapacity(nPageCount);
			for(int nScribblePage=0; nScribblePage<nPageCount; nScribblePage++) {
				Node nodePage = nodePages.item(nScribblePage);
				if (nodePage != null && nodePage.getNodeType() == Node.ELEMENT_NODE) {
					Element elPage = (Element) nodePage;
					ScribblePage sp = new ScribblePage(elPage);
					arrScribblePages.add(sp);
					// Keyed by Integer to match the lookup in MergeScribbles.
					mapScribblePages.put(new Integer(sp.nPageId), sp);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected boolean MergeScribbles(String strPdfDestination, boolean bScribblePagesOnly) {
		PdfReader reader = null;
		FileOutputStream fosDestination = null;
		try{
			reader = new PdfReader(strPdfSource);
			int nPageCount = reader.getNumberOfPages();
			// Page 1's size is used for the whole new document and for centring the footer, so
			// pages of other sizes get page 1's geometry.
			Rectangle rSize = reader.getPageSize(1);
			float fWidth = rSize.width();
			PdfStamper stamp;
			if (bScribblePagesOnly) {
				// we need to create a new document and
				// copy only the scribble pages to the new document
				com.lowagie.text.Document document = new com.lowagie.text.Document(rSize,0,0,0,0);
				PdfWriter writer = PdfWriter.getInstance(document, fosDestination = new FileOutputStream(strPdfDestination));
				document.open();
				
				PdfContentByte cb = writer.getDirectContent();
				PdfContentByte cbUnder = writer.getDirectContentUnder();
				
				for (int nPage=0; nPage<arrScribblePages.size(); nPage++) {
					ScribblePage spPage = (ScribblePage) arrScribblePages.get(nPage);
					// if there are no scribbles on this page, we don't copy it
					if (spPage.arrStrokes.length > 0) {
						// copy page
						document.newPage();
						// nPageId is used as the reader's 1-based page number.
						PdfImportedPage pageOrg = writer.getImportedPage(reader, spPage.nPageId);
						cb.addTemplate(pageOrg,0,0);
						// write scribbles
						Rectangle rectCropBox = reader.getCropBox(spPage.nPageId);
						// Uses the crop box of this page, not page 1, for the top and left values
						// given to AddScribbles.
						spPage.AddScribbles(cb, cbUnder, rectCropBox.top(), rectCropBox.left(), mapColors);					
						// add page numbers to each page
						BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA,BaseFont.CP1252,false);
						cb.beginText();
						cb.setFontAndSize(bf, 11);
						// Footer example: page id 3 in a 12-page source prints "3 / 12", centred
						// at half of page 1's width and 10 units above the bottom.
						cb.showTextAligned(com.lowagie.text.Element.ALIGN_CENTER, spPage.nPageId+" / "+nPageCount, fWidth/2.0f, 10, 0);
						cb.endText();
					}
				}
				document.close();
			} else {
				// we copy all pages to the new document
				// and add the scribbles to the pages that have some
				stamp = new PdfStamper(reader, fosDestination = new FileOutputStream(strPdfDestination));
				PdfContentByte cbOver = null;
				PdfContentByte cbUnder = null;
				// The stamper keeps every source page; a null lookup means the page has no
				// scribbles and is left unchanged.
				for(int nPage=1; nPage<=reader.getNumberOfPages(); nPage++) {
					ScribblePage spPage = (ScribblePage)mapScribblePages.get(new Integer(nPage));
					cbOver = stamp.getOverContent(nPage);
					cbUnder = stamp.getUnderContent(nPage);
					
					Rectangle rectCropBox = reader.getCropBox(nPage);
					if (spPage != null)
						spPage.AddScribbles(cbOver, cbUnder, rectCropBox.top(), rectCropBox.left(), mapColors);
				}
				stamp.close();
			}
			return true;
		}catch(Exception de) {
			de.printStackTrace();
			// the output written so far is incomplete
			if (fosDestination != null) {
				try { fosDestination.close(); } catch (IOException ioe) {}
				new File(strPdfDestination).delete();
			}
			return false;
		} finally {
			// The reader is closed on success and on failure.
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Merge types are 'm', 'n', 's', 'e' and 'r'; any other character returns false without
	 * writing anything.
	 */
	static boolean Merge(String strInputPath, String strOutputPath, 
			char cMergeType, HashMap mapColors) {
		String strSourceDir, strPdfSource, strXmlSource;
		File fileInput;
		
		fileInput = new File(strInputPath);
		
		if (fileInput == null || !fileInput.exists() || !fileInput.isDirectory() || 
				!(new File(fileInput.getAbsoluteFile()+File.separator+"manifest.xml").exists()) ||
				!(new File(fileInput.getAbsoluteFile()+File.separator+"scribble.irx").exists())) {
			System.err.println("Invalid input path: "+strInputPath);
			return false;
		}
		
		strSourceDir = fileInput.getAbsolutePath()+File.separator;
		strPdfSource = getPdfFromIRexFolder(strSourceDir);
		if (strPdfSource == null || !new File(strPdfSource).exists()) {
			System.err.println("error: input pdf-file not found");
			return false;
		}
		strXmlSource = strSourceDir+"scribble.irx";
		
		if (!(new File(strXmlSource).exists())) {
			System.err.println("error: no scribble file found");
			return false;
		}
		
		ScribbleMerger merger = new ScribbleMerger(strPdfSource, strXmlSource);

		boolean bMergeResult = false;
		if (cMergeType == 'm' || cMergeType == 'n' || cMergeType == 's') {
			// put the merged irx-folder into a new folder
			File fileDestination = new File(strOutputPath);
			// Refuses an output path that equals the input folder.
			if (fileDestination == null || fileDestination.equals(fileInput)) {
				System.err.println("error: invalid output");
				return false;
			}
			
			String strDestination = fileDestination.getAbsolutePath();
			// With output /tmp/book, 'm' creates /tmp/book, copies the manifest into it and writes
			// /tmp/book/book.pdf. Because mkdirs returns false for a folder that already exists,
			// an existing output folder is refused.
			if (cMergeType == 'm') {
				strDestination += File.separator;
				// create new destination folder and copy file list (manifest)
				if (!fileDestination.mkdirs()) {
					System.err.println("error: creating output dir failed");
					return false;
				}
				if (!copyFile(strSourceDir+"manifest.xml", strDestination+"manifest.xml")) {
					System.err.println("error: copying manifest failed");
					return false;
				}
				String strOutputFile=strDestination+fileDestination.getName();
				bMergeResult = merger.Merge(strOutputFile, mapColors, false);
			} else {
				// cMergeType == 'n': write the merged pdf-file to the output location
				// cMergeType == 's': write a pdf-file containing only the scribble pages
				// to the output location
				bMergeResult = merger.Merge(strDestination, mapColors, 
						(cMergeType == 's'));
			}
		} else if (cMergeType == 'e') {
			try {
				// The result goes to a temp file first because the instance Merge refuses an
				// output equal to the source. The scribble files are deleted only after the copy
				// over the source PDF succeeds.
				File tempFile = File.createTempFile("merge",".pdf");
				bMergeResult = merger.Merge(tempFile.getAbsolutePath(), mapColors, false);
				if (bMergeResult) {
					// move new pdf to location of old pdf
					bMergeResult = copyFile(tempFile.getAbsolutePath(), strPdfSource);
					// delete the existing expanded scribble files (do not backup!!) once it is there
					if (bMergeResult) {
						new File(strSourceDir+"scribble.irx").delete();
						new File(strSourceDir+"scribble.xml").delete();
					}
				}
				tempFile.delete();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}			
		} else if (cMergeType == 'r') {
			try {
				// After a successful merge, the whole input folder is removed and the PDF is
				// copied to the folder's former path as a plain file. An IOException leaves
				// bMergeResult as it was last set.
				File tempFile = File.createTempFile("merge",".pdf");
				bMergeResult = merger.Merge(tempFile.getAbsolutePath(), mapColors, false);
				if (bMergeResult) {
					// delete the irex folder (do not backup!!)
					deleteDirectory(fileInput);
					// move new pdf to the irex location (pdf file)
					bMergeResult = copyFile(tempFile.getAbsolutePath(), fileInput.getAbsolutePath());
				}
				tempFile.delete();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}			
		}
		
		return bMergeResult;
	}

	/**
	 * The destination is truncated when opened, then filled in one channel transfer.
	 * Try-with-resources closes both channels, and any IOException gives false.
	 */
	protected static boolean copyFile(String strSource, String strDest) {
		try (FileChannel srcChannel = new FileInputStream(strSource).getChannel();
				FileChannel dstChannel = new FileOutputStream(strDest).getChannel()) {
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes children depth-first because File.delete fails on a non-empty folder; the return
	 * value reflects only the deletion of the path itself.
	 */
	protected static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );
	}

	/**
	 * The manifest must contain exactly one startpage element; its first child's text is taken as
	 * a file name relative to the folder. Returns null on a parse error, a wrong startpage count,
	 * or a file that does not exist.
	 */
	protected static String getPdfFromIRexFolder(String strSourceDir) {

		String strManifestSource = strSourceDir+"manifest.xml";
		String strPdfSource = null;

		try {
			File fileManifest = new File(strManifestSource);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(fileManifest);
			doc.getDocumentElement().normalize();
			NodeList nlstStartPage = doc.getElementsByTagName("startpage");
			if (nlstStartPage.getLength() != 1) {
				return null;
			}
			Node nodeStartPage = nlstStartPage.item(0);
			if (nodeStartPage.getFirstChild() != null) {
				strPdfSource = nodeStartPage.getFirstChild().getNodeValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		strPdfSource = strSourceDir+strPdfSource;
		if (!(new File(strPdfSource).exists())) {
			return null;
		}

		return strPdfSource;
	}	

}
