/*
 * Checks that presets survive a trip through the XML file. Each save writes or drops one preset
 * and moves the selected mark. Loading clears the held presets and refills them and the combo box
 * from the file. The presets live in a static map, so what this test sets stays visible to other
 * tests in the same JVM.
 */
package garrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ColorMapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ColorMap map(Color c00) {
		ColorMap map = new ColorMap();
		map.put("#000000", c00);
		map.put("#FFFFFF", Color.WHITE);
		return map;
	}

	@Test
	public void presetsFileRoundTrip() throws Exception {
		String strPath = new File(tmp.getRoot(), "ColorMapPresets.xml").getPath();
		// The file doesn't exist yet, so loadFromXml returns null before it touches the combo box
		// or the held presets.
		assertNull(ColorMap.loadFromXml(strPath, new JComboBox()));

		ColorMap.setColorMap("Red ink", map(Color.RED));
		// The first save parses a missing file as an empty document and creates the colormaps root
		// itself.
		assertTrue(ColorMap.saveToXml(strPath, "Red ink"));
		ColorMap.setColorMap("Blue ink", map(Color.BLUE));
		ColorMap.saveToXml(strPath, "Blue ink");
		ColorMap.setColorMap("Gone", map(Color.GREEN));
		ColorMap.saveToXml(strPath, "Gone");
		// replace one, delete another; the selected mark follows the last save
		ColorMap.setColorMap("Red ink", map(new Color(0x12, 0xAB, 0xEF)));
		ColorMap.saveToXml(strPath, "Red ink");
		ColorMap.setColorMap("Gone", null);
		// With "Gone" no longer held, the save removes its element, adds none, and still marks
		// "Gone" as selected. The next save of "Red ink" moves the mark back.
		ColorMap.saveToXml(strPath, "Gone");
		ColorMap.setColorMap("Blue ink", map(Color.YELLOW));   // held, never saved
		ColorMap.saveToXml(strPath, "Red ink");

		JComboBox cmb = new JComboBox();
		// Loading clears the held presets first, so "Blue ink" comes back as the BLUE in the file,
		// not the YELLOW held before.
		assertNotNull(ColorMap.loadFromXml(strPath, cmb));
		assertEquals(2, cmb.getItemCount());
		assertEquals("Red ink", cmb.getSelectedItem());
		assertEquals(new Color(0x12, 0xAB, 0xEF), ColorMap.getColorMap("Red ink").get("#000000"));
		assertEquals(Color.WHITE, ColorMap.getColorMap("Red ink").get("#FFFFFF"));
		assertEquals(Color.BLUE, ColorMap.getColorMap("Blue ink").get("#000000"));
		assertNull(ColorMap.getColorMap("Gone"));
		assertNull(ColorMap.getColorMap(null));
		// Each channel is written as two uppercase hex digits: 0x12, 0xAB, 0xEF gives "#12ABEF".
		assertEquals("#12ABEF", ColorMap.ColorToString(ColorMap.getColorMap("Red ink").get("#000000")));
	}
}
