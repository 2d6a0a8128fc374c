/*
 * Drives the real window started through main. It finds the new frame, reads its private fields by
 * reflection, and does typing, clicks, drops and dialog answers on the event dispatch thread. It
 * then checks field text and the PDFs the merge writes. Each test starts without a presets file in
 * the working directory, and the window it opened is disposed afterwards.
 */
package garrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the window as main starts it; needs a display (the README runs it under xvfb-run). */
public class ScribbleMergeFormTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main reads and writes the presets file in the working directory
	File filePresets = new File("ColorMapPresets.xml");
	/**
	 * Set by start and disposed in close. It stays null in a test that fails before start.
	 */
	ScribbleMergeForm form;

	@Before
	public void noPresets() {
		// Only the file is removed; presets held in ColorMap's static map by earlier tests stay in
		// memory.
		filePresets.delete();
	}

	@After
	public void close() throws Exception {
		if (form != null) onEdt(() -> { form.dispose(); return null; });
	}

	/**
	 * Runs call on the event dispatch thread and waits for it. The one-element array carries the
	 * result out of the lambda, and checked exceptions are wrapped because a Runnable can't throw
	 * them. It must be called off the event thread, since invokeAndWait refuses to run from it.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = call.call(); } catch (Exception e) { throw new RuntimeException(e); }
		});
		return (T) result[0];
	}

	ScribbleMergeForm start() throws Exception {
		// Frames that existed before, including ones already disposed, are excluded so an earlier
		// window isn't taken for the new one.
		java.util.List before = Arrays.asList(Frame.getFrames());
		ScribbleMergeForm.main(new String[0]);
		// Polls every 50 ms for up to 200 tries, about 10 seconds, because the window may be shown
		// later than main returns.
		for (int nTry=0; nTry<200; nTry++) {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof ScribbleMergeForm && frame.isShowing() && !before.contains(frame))
					return form = (ScribbleMergeForm) frame;
			Thread.sleep(50);
		}
		throw new AssertionError("no window");
	}

	<T> T get(String strName) {
		try {
			// Reads a private field by name. The unchecked cast means a wrong type only fails as a
			// ClassCastException at the caller.
			Field field = ScribbleMergeForm.class.getDeclaredField(strName);
			field.setAccessible(true);
			return (T) field.get(form);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	void type(String strField, String strText) throws Exception {
		JTextField txt = get(strField);
		// postActionEvent fires the field's action listeners as pressing Enter would. The tests
		// rely on this to make the form react to a typed path.
		onEdt(() -> { txt.setText(strText); txt.postActionEvent(); return null; });
	}

	String text(String strField) throws Exception {
		return onEdt(() -> ((JTextField) get(strField)).getText());
	}

	String label(String strLabel) throws Exception {
		return onEdt(() -> ((JLabel) get(strLabel)).getText());
	}

	void click(String strButton) throws Exception {
		AbstractButton button = get(strButton);
		onEdt(() -> { button.doClick(); return null; });
	}

	void clickIcon(String strLabel) {
		JLabel label = get(strLabel);
		// A MOUSE_CLICKED with click count 1 at (4,4) goes straight to the label's listeners.
		// dispatchEvent runs them on the calling thread, which is why callers wrap it in onEdt or
		// invokeLater.
		label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 4, 4, 1, false));
	}

	/** Runs open on the event thread, waits for the modal dialog and hands its component of class c to answer. */
	<T extends Component> void answer(Runnable open, Class<T> c, java.util.function.Consumer<T> answer) throws Exception {
		// invokeLater rather than invokeAndWait, because open shows a modal dialog that blocks the
		// event thread until it is answered.
		SwingUtilities.invokeLater(open);
		for (int nTry=0; nTry<200; nTry++) {
			for (Window window : Window.getWindows()) {
				T t = window instanceof JDialog && window.isShowing() ? find((Container) window, c) : null;
				if (t != null) {
					onEdt(() -> { answer.accept(t); return null; });
					// An empty call queued behind the answer waits until the events it caused,
					// such as the dialog closing, have been handled.
					onEdt(() -> null);
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Depth-first search in component order; returns the first match, or null when none is found.
	 */
	static <T> T find(Container parent, Class<T> c) {
		for (Component child : parent.getComponents()) {
			if (c.isInstance(child)) return (T) child;
			T t = child instanceof Container ? find((Container) child, c) : null;
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * Clicks every button with that text at any depth, not just the first one.
	 */
	static void pressButton(Container parent, String strText) {
		for (Component child : parent.getComponents()) {
			if (child instanceof JButton && strText.equals(((JButton) child).getText()))
				((JButton) child).doClick();
			else if (child instanceof Container)
				pressButton((Container) child, strText);
		}
	}

	void chooseColor(String strButton, Color color) throws Exception {
		answer(() -> ((JButton) get(strButton)).doClick(), JColorChooser.class, chooser -> {
			chooser.setColor(color);
			// The OK text comes from UIManager, so it matches the label the current look and feel
			// puts on the button.
			pressButton(SwingUtilities.getWindowAncestor(chooser), UIManager.getString("ColorChooser.okText"));
		});
	}

	@Test
	public void startsAndMergesTheTypedFolder() throws Exception {
		File dir = ScribbleMergerTest.makeIRexFolder(tmp.newFolder("book"));
		start();
		assertEquals("garriNo", form.getTitle());
		for (String strIcon : new String[] { "lblBusy", "lblDeletePreset", "lblAddPreset", "lblSavePreset" })
			assertNotNull(((JLabel) get(strIcon)).getIcon());
		assertTrue(((JComboBox) get("cmbPreset")).isShowing());

		type("txtSource", dir.getPath());
		// The test expects the default destination to be output.pdf beside the source folder, that
		// is, in its parent.
		assertEquals(tmp.getRoot().getAbsolutePath() + File.separator + "output.pdf", text("txtDestination"));
		click("btnMerge");
		// A new PDF keeps all three pages of the folder's book.pdf.
		assertEquals(3, ScribbleMergerTest.pages(new File(tmp.getRoot(), "output.pdf")));
	}

	@Test
	public void sourceDestinationAndMergeTypeFields() throws Exception {
		File dir = ScribbleMergerTest.makeIRexFolder(tmp.newFolder("book"));
		File empty = tmp.newFolder("empty");
		start();
		type("txtSource", empty.getPath());
		// A folder without the iRex files is expected to be refused and the field cleared.
		assertEquals("", text("txtSource"));

		// a folder dropped from a file manager
		JTextField txtSource = get("txtSource");
		onEdt(() -> {
			// Calls the form's drop handler directly with an event whose transferable offers a
			// Java file list holding dir, so no real drag is needed.
			form.drop(new DropTargetDropEvent(txtSource.getDropTarget().getDropTargetContext(), new Point(1, 1),
					DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
				public Transferable getTransferable() {
					return new Transferable() {
						public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
						public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
						public Object getTransferData(DataFlavor f) { return Arrays.asList(dir); }
					};
				}
			});
			return null;
		});
		assertEquals(dir.getAbsolutePath(), text("txtSource"));

		// A destination ending in a separator is expected to get output.pdf appended.
		type("txtDestination", tmp.getRoot().getPath() + File.separator);
		assertEquals(tmp.getRoot().getAbsolutePath() + File.separator + "output.pdf", text("txtDestination"));
		// A name without extension is expected to get .pdf appended: "merged" becomes
		// "merged.pdf".
		type("txtDestination", new File(tmp.getRoot(), "merged").getPath());
		assertEquals(new File(tmp.getRoot(), "merged.pdf").getAbsolutePath(), text("txtDestination"));

		click("chkScribblesOnly");
		assertFalse(((JComponent) get("chkKeepManifest")).isEnabled());
		click("btnMerge");
		// Only pages 1 and 3 carry strokes, so the scribbles-only merge has two pages.
		assertEquals(2, ScribbleMergerTest.pages(new File(tmp.getRoot(), "merged.pdf")));
		click("chkScribblesOnly");
		assertTrue(((JComponent) get("chkKeepManifest")).isEnabled());

		click("rbtMTExisting");
		// Merging into the existing folder is expected to fix the destination to the folder's own
		// book.pdf and lock the field.
		assertEquals(new File(dir, "book.pdf").getAbsolutePath(), text("txtDestination"));
		assertFalse(((JComponent) get("txtDestination")).isEnabled());
		// Create new must not keep a destination that would overwrite the folder's own PDF
		click("rbtMTCreateNew");
		assertEquals("", text("txtDestination"));
		click("rbtMTReplaceAll");
		// Replace all targets the folder itself; after the merge that path is a PDF file instead
		// of a directory.
		assertEquals(dir.getAbsolutePath(), text("txtDestination"));
		click("btnMerge");
		assertTrue(dir.isFile());
	}

	@Test
	public void colourMappingAndPresets() throws Exception {
		// Saved before start so the window loads "Zed" from the presets file. It lets the test
		// check where new names are placed.
		ColorMap.setColorMap("Zed", new ColorMap());
		ColorMap.saveToXml(filePresets.getPath(), "Zed");
		File dir = ScribbleMergerTest.makeIRexFolder(tmp.newFolder("book"));
		start();
		JComboBox cmbPreset = get("cmbPreset");

		chooseColor("pntMap00", Color.RED);
		// The colour picked for the black gray is expected to show as its hex string.
		assertEquals("#FF0000", label("lbl00_new"));
		answer(() -> clickIcon("lblAddPreset"), JOptionPane.class, pane -> {
			find(pane, JTextField.class).setText("Red ink");
			pressButton(pane, UIManager.getString("OptionPane.okButtonText"));
		});
		answer(() -> clickIcon("lblAddPreset"), JOptionPane.class, pane -> {
			find(pane, JTextField.class).setText("Alpha");
			pressButton(pane, UIManager.getString("OptionPane.okButtonText"));
		});
		// The expected list is alphabetical, although the presets were added in the order "Red
		// ink", then "Alpha".
		assertEquals(Arrays.asList("Alpha", "Red ink", "Zed"), onEdt(() -> Arrays.asList(
				cmbPreset.getItemAt(0), cmbPreset.getItemAt(1), cmbPreset.getItemAt(2))));

		// change Alpha and save it; the colours follow the selection
		chooseColor("pntMap00", Color.BLUE);
		// clickIcon dispatches synchronously, so it is run on the event thread here and needs no
		// dialog handling.
		onEdt(() -> { clickIcon("lblSavePreset"); return null; });
		onEdt(() -> { cmbPreset.setSelectedItem("Red ink"); return null; });
		assertEquals("#FF0000", label("lbl00_new"));
		onEdt(() -> { cmbPreset.setSelectedItem("Alpha"); return null; });
		assertEquals("#0000FF", label("lbl00_new"));

		onEdt(() -> { clickIcon("lblDeletePreset"); return null; });
		assertEquals(2, (int) onEdt(() -> cmbPreset.getItemCount()));
		// After deleting the selected "Alpha", the mapping for black is expected to fall back to
		// black itself.
		assertEquals("#000000", label("lbl00_new"));

		onEdt(() -> { cmbPreset.setSelectedItem("Red ink"); return null; });
		type("txtSource", dir.getPath());
		click("btnMerge");
		// "1 0 0 RG" sets the stroke colour to red in the PDF content, so black strokes were drawn
		// with the "Red ink" preset.
		assertTrue(ScribbleMergerTest.content(new File(tmp.getRoot(), "output.pdf"), 1).contains("1 0 0 RG"));

		// closing remembers the selection for the next start
		onEdt(() -> {
			// Sends windowClosing to each listener as the window system would. The test expects
			// this to write the selection to the presets file.
			for (WindowListener listener : form.getWindowListeners())
				listener.windowClosing(new WindowEvent(form, WindowEvent.WINDOW_CLOSING));
			form.dispose();
			return null;
		});
		start();
		JComboBox cmbNext = get("cmbPreset");
		assertEquals("Red ink", onEdt(() -> cmbNext.getSelectedItem()));
		// "Zed" and "Red ink" remain, since "Alpha" was deleted.
		assertEquals(2, (int) onEdt(() -> cmbNext.getItemCount()));
		assertEquals("#FF0000", label("lbl00_new"));
	}
}
