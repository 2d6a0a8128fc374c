package garrino;

import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One page element of scribble.irx: its 1-based PDF page number and its pen strokes. A stroke's
 * points are pixels from the page's top-left corner at the stroke's zoom (a percentage), three
 * numbers to a point: x, y and pressure, which is not used.
 */
public class ScribblePage {

	int nPageId;
	Stroke[] arrStrokes;

	/**
	 * fZoom is a percentage; arrPoints holds x, y pairs in pixels.
	 */
	static class Stroke {
		String strColor;
		int nLayer;
		float fPenSize;
		float fZoom;
		float[] arrPoints;
	}

	public ScribblePage(Element elPage) {
		// An id that is not a whole number throws NumberFormatException to the caller.
		nPageId = Integer.parseInt(elPage.getAttribute("id").trim());

		NodeList nodeStrokes = elPage.getElementsByTagName("stroke");
		arrStrokes = new Stroke[nodeStrokes.getLength()];
		for (int nStroke=0; nStroke<arrStrokes.length; nStroke++) {
			Element elStroke = (Element) nodeStrokes.item(nStroke);
			Stroke stroke = new Stroke();
			// Upper case so that the stroke colour matches the upper-case gray keys of a ColorMap.
			stroke.strColor = elStroke.getAttribute("color").trim().toUpperCase();
			stroke.nLayer = Integer.parseInt(elStroke.getAttribute("layer").trim());
			stroke.fPenSize = Float.parseFloat(elStroke.getAttribute("penSize").trim());
			stroke.fZoom = Float.parseFloat(elStroke.getAttribute("zoom").trim());

			String strPoints = elStroke.getTextContent().trim();
			// Empty text gives no points; the trimmed text has no leading blank for split to turn
			// into an empty item.
			String[] arrValues = strPoints.length() == 0 ? new String[0] : strPoints.split("\\s+");
			// x and y of each point; the third number, the pressure, is skipped
			stroke.arrPoints = new float[(arrValues.length / 3) * 2];
			for (int nPoint=0; nPoint<arrValues.length / 3; nPoint++) {
				stroke.arrPoints[2*nPoint] = Float.parseFloat(arrValues[3*nPoint]);
				stroke.arrPoints[2*nPoint+1] = Float.parseFloat(arrValues[3*nPoint+1]);
			}
			arrStrokes[nStroke] = stroke;
		}
	}

	/**
	 * Draws each stroke as one line through its points, strokes of layer 0 on cbOver and the
	 * others on cbUnder. fTop and fLeft are the page's crop box top and left. A gray that
	 * mapColors holds is drawn in its mapped colour.
	 */
	public void AddScribbles(PdfContentByte cbOver, PdfContentByte cbUnder, float fTop, float fLeft, HashMap mapColors) {
		for (int nStroke=0; nStroke<arrStrokes.length; nStroke++) {
			Stroke stroke = arrStrokes[nStroke];
			// moveTo reads the first point, so a stroke without points is skipped.
			if (stroke.arrPoints.length == 0) continue;

			PdfContentByte cb = (stroke.nLayer == 0) ? cbOver : cbUnder;
			// at zoom 100 one pixel is one PDF unit
			float fScale = 100.0f / stroke.fZoom;
			Color color;
			// An unmapped gray is decoded from the stroke's own text; text that is not a colour
			// throws.
			if (mapColors != null && mapColors.containsKey(stroke.strColor))
				color = (Color) mapColors.get(stroke.strColor);
			else
				color = Color.decode(stroke.strColor);

			// The colour and width set here stay within this stroke and don't carry over to later
			// drawing.
			cb.saveState();
			cb.setColorStroke(color);
			cb.setLineWidth(stroke.fPenSize * fScale);
			cb.setLineCap(PdfContentByte.LINE_CAP_ROUND);
			cb.setLineJoin(PdfContentByte.LINE_JOIN_ROUND);
			// PDF y grows upward, so y is taken down from fTop; e.g. 842 - 200 * 2 = 442.
			cb.moveTo(fLeft + stroke.arrPoints[0] * fScale, fTop - stroke.arrPoints[1] * fScale);
			// the lines start at the first point again, so that with round caps a one-point
			// stroke shows as a dot
			for (int nPoint=0; nPoint<stroke.arrPoints.length; nPoint+=2) {
				cb.lineTo(fLeft + stroke.arrPoints[nPoint] * fScale, fTop - stroke.arrPoints[nPoint+1] * fScale);
			}
			cb.stroke();
			cb.restoreState();
		}
	}
}
