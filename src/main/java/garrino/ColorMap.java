package garrino;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComboBox;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps a gray of the scribbles ("#000000", "#555555", "#AAAAAA", "#FFFFFF") to the Color it is
 * drawn in. The presets are color maps held by name and kept in an XML file:
 * <colormaps selected="name"><colormap name="name"><color gray="#000000" value="#FF0000"/>...
 */
public class ColorMap extends HashMap {

	/**
	 * Every ColorMap shares these presets, keyed by name; loadFromXml empties and refills them.
	 */
	static HashMap mapPresets = new HashMap();

	/**
	 * Keys are gray strings compared exactly, and ScribblePage upper-cases stroke colours, so only
	 * keys in upper case like "#AAAAAA" ever match; an absent key gives null.
	 */
	public Color get(Object strGray) {
		return (Color) super.get(strGray);
	}

	public static String ColorToString(Color c) {
		// Alpha is dropped; e.g. new Color(0x12, 0xAB, 0xEF) gives "#12ABEF", in upper case like
		// the stroke colours.
		return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
	}

	public static ColorMap getColorMap(String strName) {
		// A null name, as with no selection, gives null.
		if (strName == null) return null;
		return (ColorMap) mapPresets.get(strName);
	}

	public static void setColorMap(String strName, ColorMap map) {
		// A null map removes the preset, so a following saveToXml drops it from the file too.
		if (map == null)
			mapPresets.remove(strName);
		else
			mapPresets.put(strName, map);
	}

	protected static Document parse(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Entities that point outside the presets file are not resolved while parsing.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// A missing file gives a document with no root element; saveToXml creates the root then.
		if (!file.exists())
			return db.newDocument();
		Document doc = db.parse(file);
		stripWhitespace(doc);
		return doc;
	}

	/** Drops the indentation read from the file, so that the Transformer indents it afresh. */
	protected static void stripWhitespace(Node node) {
		for (Node child = node.getFirstChild(); child != null;) {
			// The next sibling is taken first, since removeChild detaches child from its siblings.
			Node next = child.getNextSibling();
			// Only whitespace-only text is dropped; any other node is kept and searched in turn.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
				node.removeChild(child);
			else
				stripWhitespace(child);
			child = next;
		}
	}

	/**
	 * Reads every preset of the file, inserts its name into cmb and selects the one the file marks
	 * as selected. Returns the presets, or null when the file is missing or can't be read.
	 */
	public static HashMap loadFromXml(String strPath, JComboBox cmb) {
		File file = new File(strPath);
		// A missing file leaves the held presets and cmb as they were.
		if (!file.exists()) return null;
		try {
			Element elRoot = parse(file).getDocumentElement();
			NodeList nodeMaps = elRoot.getElementsByTagName("colormap");
			// Cleared only once the file has parsed, so an unreadable file keeps the held presets.
			mapPresets.clear();
			for (int nMap=0; nMap<nodeMaps.getLength(); nMap++) {
				Element elMap = (Element) nodeMaps.item(nMap);
				ColorMap map = new ColorMap();
				NodeList nodeColors = elMap.getElementsByTagName("color");
				for (int nColor=0; nColor<nodeColors.getLength(); nColor++) {
					Element elColor = (Element) nodeColors.item(nColor);
					// Color.decode throws on a value that is not a number; the catch below then
					// returns null.
					map.put(elColor.getAttribute("gray"), Color.decode(elColor.getAttribute("value")));
				}
				// With a name repeated in the file, the later colormap replaces the earlier one,
				// while cmb gets the name twice.
				setColorMap(elMap.getAttribute("name"), map);
				// Inserting at 0 lists the names in reverse file order, ahead of any items cmb
				// already had.
				cmb.insertItemAt(elMap.getAttribute("name"), 0);
			}
			String strSelected = elRoot.getAttribute("selected");
			// A missing attribute or a name with no colormap leaves the selection of cmb as it is.
			if (getColorMap(strSelected) != null)
				cmb.setSelectedItem(strSelected);
			// This is the shared static map itself.
			return mapPresets;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the preset strName as it is held now into the file, or drops it from the file when
	 * no longer held, and marks strName as the selected one. Other presets of the file stay.
	 */
	public static boolean saveToXml(String strPath, String strName) {
		try {
			File file = new File(strPath);
			Document doc = parse(file);
			Element elRoot = doc.getDocumentElement();
			if (elRoot == null) {
				elRoot = doc.createElement("colormaps");
				doc.appendChild(elRoot);
			}
			NodeList nodeMaps = elRoot.getElementsByTagName("colormap");
			// Backwards, because this NodeList is live: removing an item shifts the later ones
			// down, and a forward loop would skip them.
			for (int nMap=nodeMaps.getLength()-1; nMap>=0; nMap--) {
				Element elMap = (Element) nodeMaps.item(nMap);
				if (elMap.getAttribute("name").equals(strName))
					elRoot.removeChild(elMap);
			}
			ColorMap map = getColorMap(strName);
			if (map != null) {
				Element elMap = doc.createElement("colormap");
				elMap.setAttribute("name", strName);
				// HashMap order, so the color elements come out in no fixed order.
				for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					Element elColor = doc.createElement("color");
					elColor.setAttribute("gray", (String) entry.getKey());
					elColor.setAttribute("value", ColorToString((Color) entry.getValue()));
					elMap.appendChild(elColor);
				}
				// A saved preset moves to the end of the file, and so to the top of cmb on the
				// next load.
				elRoot.appendChild(elMap);
			}
			// Set even when strName was dropped; loadFromXml then ignores the mark.
			elRoot.setAttribute("selected", strName);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The whole document is written back; presets held but not saved are not written.
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
