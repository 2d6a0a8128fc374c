/*
 * Builds a Swing window that gathers a source directory, a merge type, a four-entry color mapping
 * and a destination path, then passes them to ScribbleMerger.Merge when Merge is pressed. The
 * mapping pairs four fixed grays (#FFFFFF, #AAAAAA, #555555, #000000) with replacement colors, and
 * the only store of those replacements is the background of the four "_new" swatch panels.
 * getNewColorMap reads those panels for merging and for saving presets. Named presets go through
 * static ColorMap methods and are written to the XML file the constructor receives. Typing plus
 * Enter, the Browse dialogs and drag-and-drop all route paths through setSource and
 * setDestination, and FixDestination then adjusts the destination to fit the selected merge type.
 */
package garrino;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The frame is its own DropTargetListener, so the drop targets on both text fields report to the
 * single drop method, which tells them apart by event source.
 */
public class ScribbleMergeForm extends JFrame implements DropTargetListener {

	/**
	 * drop compares the event source with this target by identity; a drop from any other target,
	 * including dtDest, is treated as a destination path.
	 */
	DropTarget dtSource;
	DropTarget dtDest;

	/**
	 * Replaced by the constructor argument, then used as the file for every preset load and save.
	 */
	String strColorMapPresets = "ColorMapPresets.xml";

	/**
	 * The order matters: widgets must exist before the busy label is hidden, presets are loaded or
	 * drop targets are attached. A non-null load result applies the selected preset to the
	 * swatches through the combo handler. Otherwise the delete handler runs; the delete label
	 * starts enabled, so it passes its guard, and with no selection it just resets the swatches to
	 * the identity grays and disables the delete label. Both handlers ignore their event argument,
	 * so passing null is fine.
	 */
	public ScribbleMergeForm(String strColorMapPresets) {

		this.strColorMapPresets = strColorMapPresets;

		initComponents();

		// Stays hidden until showBusyIcon shows it for a short time.
		lblBusy.setVisible(false);
		// The combo box is handed to the loader along with the file path, so the loader can work
		// with the preset list before a selection is applied.
		if ((ColorMap.loadFromXml(strColorMapPresets, cmbPreset) != null))
			cmbPresetActionPerformed(null);
		else
			lblDeletePresetMouseClicked(null);

		// Created after initComponents because the text fields they wrap must already exist.
		dtSource = new DropTarget(txtSource, this);
		dtDest = new DropTarget(txtDestination, this);

	}

	/**
	 * Builds and shows the frame on the event dispatch thread. The preset file name is relative,
	 * so it resolves against the process working directory.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new ScribbleMergeForm("ColorMapPresets.xml").setVisible(true);
			}
		});
	}

	/**
	 * Creates every widget, connects each listener to its handler method, lays out the panels with
	 * the org.jdesktop GroupLayout and finally packs the frame. Create new is the initial merge
	 * type, and the save-preset icon starts disabled.
	 */
	private void initComponents() {// GEN-BEGIN:initComponents
		btgMergeType = new ButtonGroup();
		pnlSource = new JPanel();
		lblSource = new JLabel();
		txtSource = new JTextField();
		btnSource = new JButton();
		pnlMergeType = new JPanel();
		rbtMTReplaceAll = new JRadioButton();
		chkScribblesOnly = new JCheckBox();
		chkKeepManifest = new JCheckBox();
		rbtMTCreateNew = new JRadioButton();
		rbtMTExisting = new JRadioButton();
		pnlColorMapping = new JPanel();
		pnlFF = new JPanel();
		lblFF = new JLabel();
		pntMapFF = new JButton();
		pnlFF_new = new JPanel();
		lblFF_new = new JLabel();
		pnlAA = new JPanel();
		lblAA = new JLabel();
		pntMapAA = new JButton();
		lblAA_new = new JLabel();
		pnlAA_new = new JPanel();
		pnl55 = new JPanel();
		lbl55 = new JLabel();
		pntMap55 = new JButton();
		lbl55_new = new JLabel();
		pnl55_new = new JPanel();
		pnl00 = new JPanel();
		lbl00 = new JLabel();
		pntMap00 = new JButton();
		pnl00_new = new JPanel();
		lbl00_new = new JLabel();
		lblBusy = new JLabel();
		cmbPreset = new JComboBox();
		cmbPreset.setModel(new DefaultComboBoxModel() {
			public void insertElementAt(Object element, int index) {
				// keep the entries sorted; the passed index is ignored

				int size = getSize();

				// The loop finds the first entry that compares greater than the new one and
				// inserts there, so the list stays sorted whatever index the caller gives.
				// Example: with "a","c" and new "b", index 0 gives "a"<"b", index 1 gives "c">"b"
				// and breaks, so "b" goes to index 1. If no entry is greater, index ends at size
				// and the element is appended. An equal entry goes after the existing one, and
				// every element must be Comparable or the cast fails.
				for (index = 0; index < size; index++) {
					Comparable c = (Comparable) getElementAt(index);
					if (c.compareTo(element) > 0) {
						break;
					}
				}
				super.insertElementAt(element, index);
			}
		});
		lblDeletePreset = new JLabel();
		lblAddPreset = new JLabel();
		lblSavePreset = new JLabel();
		pnlDestination = new JPanel();
		lblDestination = new JLabel();
		txtDestination = new JTextField();
		btnDestination = new JButton();
		btnExit = new JButton();
		btnMerge = new JButton();
		// Swing calls window listeners before it applies the default close operation, so
		// formWindowClosing saves the preset before the process exits.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("garriNo");
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		// Source row: label, a text field that takes the extra width, and a Browse button.
		pnlSource.setBorder(BorderFactory.createTitledBorder("Source"));
		lblSource.setText("iRex pdf-directory:");

		txtSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				txtSourceActionPerformed(evt);
			}
		});

		btnSource.setText("Browse...");
		btnSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnSourceActionPerformed(evt);
			}
		});

		// The text field can grow to Short.MAX_VALUE with a preferred width of 290, while the
		// label and button keep their preferred sizes.
		GroupLayout pnlSourceLayout = new GroupLayout(pnlSource);
		pnlSource.setLayout(pnlSourceLayout);
		pnlSourceLayout.setHorizontalGroup(pnlSourceLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						pnlSourceLayout
								.createSequentialGroup()
								.addContainerGap()
								.add(lblSource)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(txtSource, GroupLayout.DEFAULT_SIZE, 290,
										Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.RELATED).add(
										btnSource).addContainerGap()));
		pnlSourceLayout.setVerticalGroup(pnlSourceLayout.createParallelGroup(
				GroupLayout.LEADING).add(
				pnlSourceLayout.createParallelGroup(GroupLayout.BASELINE).add(
						lblSource).add(btnSource).add(txtSource,
						GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)));

		pnlMergeType.setBorder(BorderFactory.createTitledBorder("Merge type"));
		// All three radio buttons share btgMergeType, so exactly one is selected once the default
		// at 216 is set; btnMergeActionPerformed turns that choice into a merge code.
		btgMergeType.add(rbtMTReplaceAll);
		rbtMTReplaceAll
				.setText("Replace all (replace existing pdf-directory by merged pdf)");
		rbtMTReplaceAll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		rbtMTReplaceAll.setMargin(new Insets(0, 0, 0, 0));
		rbtMTReplaceAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				rbtMTReplaceAllActionPerformed(evt);
			}
		});

		// This box and chkKeepManifest are sub-options of Create new. Their handlers keep at most
		// one of them enabled while the other is checked, and the two other merge types disable
		// both.
		chkScribblesOnly
				.setText("Scribbled pages only (page number will be added)");
		chkScribblesOnly.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkScribblesOnly.setMargin(new Insets(0, 0, 0, 0));
		chkScribblesOnly.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chkScribblesOnlyActionPerformed(evt);
			}
		});

		chkKeepManifest.setText("Keep manifest");
		chkKeepManifest.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkKeepManifest.setMargin(new Insets(0, 0, 0, 0));
		chkKeepManifest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chkKeepManifestActionPerformed(evt);
			}
		});

		btgMergeType.add(rbtMTCreateNew);
		rbtMTCreateNew.setSelected(true);
		rbtMTCreateNew.setText("Create new (and keep original files intact)");
		rbtMTCreateNew.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		rbtMTCreateNew.setMargin(new Insets(0, 0, 0, 0));
		rbtMTCreateNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				rbtMTCreateNewActionPerformed(evt);
			}
		});

		btgMergeType.add(rbtMTExisting);
		rbtMTExisting.setText("Merge in existing file, keep manifest");
		rbtMTExisting.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		rbtMTExisting.setMargin(new Insets(0, 0, 0, 0));
		rbtMTExisting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				rbtMTExistingActionPerformed(evt);
			}
		});

		GroupLayout pnlMergeTypeLayout = new GroupLayout(pnlMergeType);
		pnlMergeType.setLayout(pnlMergeTypeLayout);
		// The sequential group with a fixed 17-pixel gap indents the two checkboxes under the
		// Create new radio button.
		pnlMergeTypeLayout
				.setHorizontalGroup(pnlMergeTypeLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								pnlMergeTypeLayout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												pnlMergeTypeLayout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(rbtMTCreateNew)
														.add(rbtMTExisting)
														.add(rbtMTReplaceAll)
														.add(
																pnlMergeTypeLayout
																		.createSequentialGroup()
																		.add(
																				17,
																				17,
																				17)
																		.add(
																				pnlMergeTypeLayout
																						.createParallelGroup(
																								GroupLayout.LEADING)
																						.add(
																								chkKeepManifest)
																						.add(
																								chkScribblesOnly))))
										.addContainerGap(187, Short.MAX_VALUE)));
		pnlMergeTypeLayout
				.setVerticalGroup(pnlMergeTypeLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								pnlMergeTypeLayout
										.createSequentialGroup()
										.add(rbtMTCreateNew)
										.add(3, 3, 3)
										.add(chkScribblesOnly)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(chkKeepManifest)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(rbtMTExisting)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(rbtMTReplaceAll)
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		// Four rows, each holding the original gray swatch and hex label, a "->" button that opens
		// a color chooser, and the replacement swatch and label.
		pnlColorMapping.setBorder(BorderFactory
				.createTitledBorder("Color mapping"));
		// Swatch panels are empty and sized only by their GroupLayout; 255 per channel is the
		// #FFFFFF gray.
		pnlFF.setBackground(new Color(255, 255, 255));
		pnlFF.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		GroupLayout pnlFFLayout = new GroupLayout(pnlFF);
		pnlFF.setLayout(pnlFFLayout);
		pnlFFLayout.setHorizontalGroup(pnlFFLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 20, Short.MAX_VALUE));
		pnlFFLayout.setVerticalGroup(pnlFFLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		lblFF.setText("#FFFFFF");

		pntMapFF.setText("->");
		pntMapFF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pntMapFFActionPerformed(evt);
			}
		});

		// Replacement swatch: its background is the mapped color that getNewColorMap reads, and it
		// starts equal to the original gray.
		pnlFF_new.setBackground(new Color(255, 255, 255));
		pnlFF_new.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		GroupLayout pnlFF_newLayout = new GroupLayout(pnlFF_new);
		pnlFF_new.setLayout(pnlFF_newLayout);
		pnlFF_newLayout.setHorizontalGroup(pnlFF_newLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 20, Short.MAX_VALUE));
		pnlFF_newLayout.setVerticalGroup(pnlFF_newLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		lblFF_new.setText("#FFFFFF");

		// 170 per channel is hex AA, matching the "#AAAAAA" label.
		pnlAA.setBackground(new Color(170, 170, 170));
		pnlAA.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		GroupLayout pnlAALayout = new GroupLayout(pnlAA);
		pnlAA.setLayout(pnlAALayout);
		pnlAALayout.setHorizontalGroup(pnlAALayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 20, Short.MAX_VALUE));
		pnlAALayout.setVerticalGroup(pnlAALayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		lblAA.setText("#AAAAAA");

		pntMapAA.setText("->");
		pntMapAA.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pntMapAAActionPerformed(evt);
			}
		});

		lblAA_new.setText("#AAAAAA");

		pnlAA_new.setBackground(new Color(170, 170, 170));
		pnlAA_new
				.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		GroupLayout pnlAA_newLayout = new GroupLayout(pnlAA_new);
		pnlAA_new.setLayout(pnlAA_newLayout);
		pnlAA_newLayout.setHorizontalGroup(pnlAA_newLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 20, Short.MAX_VALUE));
		pnlAA_newLayout.setVerticalGroup(pnlAA_newLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		// 85 per channel is hex 55, matching the "#555555" label.
		pnl55.setBackground(new Color(85, 85, 85));
		pnl55.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		GroupLayout pnl55Layout = new GroupLayout(pnl55);
		pnl55.setLayout(pnl55Layout);
		pnl55Layout.setHorizontalGroup(pnl55Layout.createParallelGroup(
				GroupLayout.LEADING).add(0, 20, Short.MAX_VALUE));
		pnl55Layout.setVerticalGroup(pnl55Layout.createParallelGroup(
				GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		lbl55.setText("#555555");

		pntMap55.setText("->");
		pntMap55.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pntMap55ActionPerformed(evt);
			}
		});

		lbl55_new.setText("#555555");

		pnl55_new.setBackground(new Color(85, 85, 85));
		pnl55_new.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		GroupLayout pnl55_newLayout = new GroupLayout(pnl55_new);
		pnl55_new.setLayout(pnl55_newLayout);
		pnl55_newLayout.setHorizontalGroup(pnl55_newLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 20, Short.MAX_VALUE));
		pnl55_newLayout.setVerticalGroup(pnl55_newLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		// Zero per channel is black; the black line border still outlines the swatch.
		pnl00.setBackground(new Color(0, 0, 0));
		pnl00.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		GroupLayout pnl00Layout = new GroupLayout(pnl00);
		pnl00.setLayout(pnl00Layout);
		pnl00Layout.setHorizontalGroup(pnl00Layout.createParallelGroup(
				GroupLayout.LEADING).add(0, 20, Short.MAX_VALUE));
		pnl00Layout.setVerticalGroup(pnl00Layout.createParallelGroup(
				GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		lbl00.setText("#000000");

		pntMap00.setText("->");
		pntMap00.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pntMap00ActionPerformed(evt);
			}
		});

		pnl00_new.setBackground(new Color(0, 0, 0));
		pnl00_new.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		GroupLayout pnl00_newLayout = new GroupLayout(pnl00_new);
		pnl00_new.setLayout(pnl00_newLayout);
		pnl00_newLayout.setHorizontalGroup(pnl00_newLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 20, Short.MAX_VALUE));
		pnl00_newLayout.setVerticalGroup(pnl00_newLayout.createParallelGroup(
				GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		lbl00_new.setText("#000000");

		// Icons load from the classpath under /garrino/res, so those image resources must be
		// packaged with the class.
		lblBusy.setIcon(new ImageIcon(this.getClass().getResource(
				"/garrino/res/disk.png")));
		lblBusy.setToolTipText("busy");

		cmbPreset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cmbPresetActionPerformed(evt);
			}
		});

		lblDeletePreset.setIcon(new ImageIcon(this.getClass().getResource(
				"/garrino/res/delete.png")));
		lblDeletePreset.setToolTipText("delete");
		// Labels act as icon buttons through mouse listeners, and each handler checks isEnabled
		// itself, so a click on a disabled icon does nothing.
		lblDeletePreset.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				lblDeletePresetMouseClicked(evt);
			}
		});

		lblAddPreset.setIcon(new ImageIcon(this.getClass().getResource(
				"/garrino/res/add.png")));
		lblAddPreset.setToolTipText("add new");
		lblAddPreset.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				lblAddPresetMouseClicked(evt);
			}
		});

		lblSavePreset.setIcon(new ImageIcon(this.getClass().getResource(
				"/garrino/res/accept.png")));
		lblSavePreset.setToolTipText("save");
		// Starts disabled; a swatch edit enables it only while a preset is selected, and
		// selecting, saving, adding or deleting a preset disables it again.
		lblSavePreset.setEnabled(false);
		lblSavePreset.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				lblSavePresetMouseClicked(evt);
			}
		});

		GroupLayout pnlColorMappingLayout = new GroupLayout(pnlColorMapping);
		pnlColorMapping.setLayout(pnlColorMappingLayout);
		pnlColorMappingLayout
				.setHorizontalGroup(pnlColorMappingLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								pnlColorMappingLayout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												pnlColorMappingLayout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																pnlColorMappingLayout
																		.createSequentialGroup()
																		.add(
																				pnlAA,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				lblAA))
														.add(
																pnlColorMappingLayout
																		.createSequentialGroup()
																		.add(
																				pnlFF,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				lblFF,
																				GroupLayout.PREFERRED_SIZE,
																				65,
																				GroupLayout.PREFERRED_SIZE))
														.add(
																pnlColorMappingLayout
																		.createSequentialGroup()
																		.add(
																				pnl55,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				lbl55))
														.add(
																pnlColorMappingLayout
																		.createSequentialGroup()
																		.add(
																				pnl00,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				lbl00,
																				GroupLayout.PREFERRED_SIZE,
																				44,
																				GroupLayout.PREFERRED_SIZE)))
										.addPreferredGap(LayoutStyle.RELATED)
										.add(
												pnlColorMappingLayout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(pntMapAA).add(
																pntMapFF).add(
																pntMap55).add(
																pntMap00))
										.addPreferredGap(LayoutStyle.RELATED)
										.add(
												pnlColorMappingLayout
														.createParallelGroup(
																GroupLayout.TRAILING)
														.add(
																pnlColorMappingLayout
																		.createSequentialGroup()
																		.add(
																				pnlColorMappingLayout
																						.createParallelGroup(
																								GroupLayout.TRAILING)
																						.add(
																								pnlAA_new,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.add(
																								pnlFF_new,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(LayoutStyle.RELATED))
														.add(
																pnlColorMappingLayout
																		.createSequentialGroup()
																		.add(
																				pnlColorMappingLayout
																						.createParallelGroup(
																								GroupLayout.TRAILING)
																						.add(
																								pnl00_new,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.add(
																								pnl55_new,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(LayoutStyle.RELATED)))
										.add(
												pnlColorMappingLayout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																pnlColorMappingLayout
																		.createParallelGroup(
																				GroupLayout.TRAILING)
																		.add(
																				lblFF_new,
																				GroupLayout.PREFERRED_SIZE,
																				93,
																				GroupLayout.PREFERRED_SIZE)
																		.add(
																				lbl55_new)
																		.add(
																				lbl00_new,
																				GroupLayout.PREFERRED_SIZE,
																				44,
																				GroupLayout.PREFERRED_SIZE))
														.add(lblAA_new))
										.add(56, 56, 56)
										.add(
												pnlColorMappingLayout
														.createParallelGroup(
																GroupLayout.LEADING,
																false)
														.add(
																GroupLayout.TRAILING,
																pnlColorMappingLayout
																		.createSequentialGroup()
																		.add(
																				lblBusy)
																		.addPreferredGap(
																				LayoutStyle.RELATED,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.add(
																				lblSavePreset)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				lblAddPreset)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				lblDeletePreset))
														.add(
																cmbPreset,
																GroupLayout.PREFERRED_SIZE,
																148,
																GroupLayout.PREFERRED_SIZE))
										.add(161, 161, 161)));
		// The linked labels get equal widths, so the hex text columns line up across the four
		// rows.
		pnlColorMappingLayout.linkSize(new Component[] { lbl00_new, lbl55_new,
				lblAA_new, lblFF_new }, GroupLayout.HORIZONTAL);
		pnlColorMappingLayout.linkSize(new Component[] { lbl00, lbl55, lblAA },
				GroupLayout.HORIZONTAL);
		pnlColorMappingLayout.setVerticalGroup(pnlColorMappingLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						GroupLayout.TRAILING,
						pnlColorMappingLayout
								.createSequentialGroup()
								.addContainerGap()
								.add(
										pnlColorMappingLayout
												.createParallelGroup(
														GroupLayout.LEADING)
												.add(
														pnlColorMappingLayout
																.createSequentialGroup()
																.add(
																		pnlColorMappingLayout
																				.createParallelGroup(
																						GroupLayout.TRAILING)
																				.add(
																						pnlFF,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.add(
																						pnlColorMappingLayout
																								.createParallelGroup(
																										GroupLayout.BASELINE)
																								.add(
																										lblFF)
																								.add(
																										pntMapFF)))
																.addPreferredGap(
																		LayoutStyle.RELATED)
																.add(
																		pnlColorMappingLayout
																				.createParallelGroup(
																						GroupLayout.TRAILING)
																				.add(
																						pnlAA,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.add(
																						pnlColorMappingLayout
																								.createParallelGroup(
																										GroupLayout.BASELINE)
																								.add(
																										lblAA)
																								.add(
																										pntMapAA)))
																.addPreferredGap(
																		LayoutStyle.RELATED)
																.add(
																		pnlColorMappingLayout
																				.createParallelGroup(
																						GroupLayout.TRAILING)
																				.add(
																						pnl55,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.add(
																						pnlColorMappingLayout
																								.createParallelGroup(
																										GroupLayout.BASELINE)
																								.add(
																										lbl55)
																								.add(
																										pntMap55)))
																.addPreferredGap(
																		LayoutStyle.RELATED)
																.add(
																		pnlColorMappingLayout
																				.createParallelGroup(
																						GroupLayout.LEADING)
																				.add(
																						GroupLayout.TRAILING,
																						pnl00,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.add(
																						GroupLayout.TRAILING,
																						pnlColorMappingLayout
																								.createParallelGroup(
																										GroupLayout.BASELINE)
																								.add(
																										lbl00)
																								.add(
																										pntMap00))))
												.add(
														GroupLayout.TRAILING,
														pnlColorMappingLayout
																.createSequentialGroup()
																.add(
																		pnlColorMappingLayout
																				.createParallelGroup(
																						GroupLayout.TRAILING)
																				.add(
																						lblBusy)
																				.add(
																						lblSavePreset)
																				.add(
																						lblAddPreset)
																				.add(
																						lblDeletePreset)
																				.add(
																						pnlColorMappingLayout
																								.createSequentialGroup()
																								.add(
																										pnlColorMappingLayout
																												.createParallelGroup(
																														GroupLayout.LEADING)
																												.add(
																														lblFF_new)
																												.add(
																														pnlFF_new,
																														GroupLayout.DEFAULT_SIZE,
																														GroupLayout.DEFAULT_SIZE,
																														Short.MAX_VALUE))
																								.addPreferredGap(
																										LayoutStyle.RELATED)
																								.add(
																										pnlColorMappingLayout
																												.createParallelGroup(
																														GroupLayout.TRAILING)
																												.add(
																														pnlColorMappingLayout
																																.createSequentialGroup()
																																.add(
																																		lblAA_new)
																																.addPreferredGap(
																																		LayoutStyle.RELATED,
																																		GroupLayout.DEFAULT_SIZE,
																																		Short.MAX_VALUE)
																																.add(
																																		lbl55_new))
																												.add(
																														GroupLayout.LEADING,
																														pnlColorMappingLayout
																																.createSequentialGroup()
																																.add(
																																		pnlAA_new,
																																		GroupLayout.PREFERRED_SIZE,
																																		GroupLayout.DEFAULT_SIZE,
																																		GroupLayout.PREFERRED_SIZE)
																																.addPreferredGap(
																																		LayoutStyle.RELATED,
																																		GroupLayout.DEFAULT_SIZE,
																																		Short.MAX_VALUE)
																																.add(
																																		pnl55_new,
																																		GroupLayout.PREFERRED_SIZE,
																																		GroupLayout.DEFAULT_SIZE,
																																		GroupLayout.PREFERRED_SIZE)))))
																.addPreferredGap(
																		LayoutStyle.RELATED)
																.add(
																		pnlColorMappingLayout
																				.createParallelGroup(
																						GroupLayout.TRAILING)
																				.add(
																						pnlColorMappingLayout
																								.createParallelGroup(
																										GroupLayout.BASELINE)
																								.add(
																										lbl00_new)
																								.add(
																										cmbPreset,
																										GroupLayout.PREFERRED_SIZE,
																										GroupLayout.DEFAULT_SIZE,
																										GroupLayout.PREFERRED_SIZE))
																				.add(
																						pnl00_new,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE))))
								.addContainerGap()));
		// Each linkSize call gives one row's label, replacement label, both swatches and arrow
		// button the same height, so each row stays aligned.
		pnlColorMappingLayout.linkSize(new Component[] { lblFF, lblFF_new,
				pnlFF, pnlFF_new, pntMapFF }, GroupLayout.VERTICAL);
		pnlColorMappingLayout.linkSize(new Component[] { lblAA, lblAA_new,
				pnlAA, pnlAA_new, pntMapAA }, GroupLayout.VERTICAL);
		pnlColorMappingLayout.linkSize(new Component[] { lbl55, lbl55_new,
				pnl55, pnl55_new, pntMap55 }, GroupLayout.VERTICAL);
		pnlColorMappingLayout.linkSize(new Component[] { lbl00, lbl00_new,
				pnl00, pnl00_new, pntMap00 }, GroupLayout.VERTICAL);

		// Destination row, laid out like the source row but with a preferred field width of 355.
		pnlDestination.setBorder(BorderFactory.createTitledBorder("Destination"));
		lblDestination.setText("path:");

		txtDestination.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				txtDestinationActionPerformed(evt);
			}
		});

		btnDestination.setText("Browse...");
		btnDestination.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnDestinationActionPerformed(evt);
			}
		});

		GroupLayout pnlDestinationLayout = new GroupLayout(pnlDestination);
		pnlDestination.setLayout(pnlDestinationLayout);
		pnlDestinationLayout.setHorizontalGroup(pnlDestinationLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						pnlDestinationLayout
								.createSequentialGroup()
								.addContainerGap()
								.add(lblDestination)
								.addPreferredGap(LayoutStyle.RELATED).add(
										txtDestination,
										GroupLayout.DEFAULT_SIZE, 355,
										Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.RELATED).add(
										btnDestination).addContainerGap()));
		pnlDestinationLayout.setVerticalGroup(pnlDestinationLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						pnlDestinationLayout
								.createSequentialGroup().add(
										pnlDestinationLayout
												.createParallelGroup(
														GroupLayout.BASELINE)
												.add(lblDestination).add(
														btnDestination).add(
														txtDestination,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addContainerGap(GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)));

		btnExit.setText("Exit");
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnExitActionPerformed(evt);
			}
		});

		btnMerge.setText("Merge");
		btnMerge.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnMergeActionPerformed(evt);
			}
		});

		// Stacks source, merge type, color mapping and destination top to bottom, with Merge and
		// Exit right-aligned at the bottom.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout
						.createSequentialGroup()
						.addContainerGap()
						.add(
								layout
										.createParallelGroup(
												GroupLayout.LEADING)
										.add(pnlColorMapping,
												GroupLayout.DEFAULT_SIZE, 506,
												Short.MAX_VALUE)
										.add(GroupLayout.TRAILING,
												pnlMergeType,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.add(pnlSource,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.add(pnlDestination,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.add(
												GroupLayout.TRAILING,
												layout
														.createSequentialGroup()
														.add(btnMerge)
														.addPreferredGap(
																LayoutStyle.RELATED)
														.add(btnExit)))
						.addContainerGap()));
		// Merge and Exit are given the same width.
		layout.linkSize(new Component[] { btnExit, btnMerge },
				GroupLayout.HORIZONTAL);
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(
						layout
								.createSequentialGroup()
								.addContainerGap()
								.add(pnlSource, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(pnlMergeType, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED).add(
										pnlColorMapping,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED).add(
										pnlDestination,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED).add(
										layout.createParallelGroup(
												GroupLayout.BASELINE).add(
												btnMerge).add(btnExit))
								.addContainerGap()));

		pack();
	}// GEN-END:initComponents

	/**
	 * Runs on every window close, including the close that btnExit posts. The selected preset name
	 * goes to ColorMap.saveToXml together with the preset file; with no selection nothing is
	 * written.
	 */
	private void formWindowClosing(WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
		String strCurrentItem = (String) cmbPreset.getSelectedItem();
		if (strCurrentItem != null && strCurrentItem != "")
			ColorMap.saveToXml(strColorMapPresets, strCurrentItem);

	}// GEN-LAST:event_formWindowClosing

	/**
	 * Removes the selected preset from the ColorMap store, saves the file and drops the name from
	 * the combo box. Removing the selected item and then setting index -1 both change the
	 * selection, which can call cmbPresetActionPerformed. The swatch resets and delete-label
	 * disable after the block run last, so they override anything those selection changes applied.
	 * With nothing selected, only the reset happens.
	 */
	private void lblDeletePresetMouseClicked(MouseEvent evt) {// GEN-FIRST:event_lblDeletePresetMouseClicked
		if (!lblDeletePreset.isEnabled())
			return;

		// Shows the busy icon for 500 ms; it does not wait for the save.
		showBusyIcon(500);
		String strSelectedItem = (String) cmbPreset.getSelectedItem();
		if (strSelectedItem != null && strSelectedItem != "") {
			// A null map is passed for the name before saving, so the preset is dropped from what
			// gets written.
			ColorMap.setColorMap(strSelectedItem, null);
			ColorMap.saveToXml(strColorMapPresets, strSelectedItem);

			lblSavePreset.setEnabled(false);
			lblDeletePreset.setEnabled(false);

			cmbPreset.removeItem(strSelectedItem);
			cmbPreset.setSelectedIndex(-1);
		}

		pnlFF_new.setBackground(new Color(255, 255, 255));
		lblFF_new.setText("#FFFFFF");
		pnlAA_new.setBackground(new Color(170, 170, 170));
		lblAA_new.setText("#AAAAAA");
		pnl55_new.setBackground(new Color(85, 85, 85));
		lbl55_new.setText("#555555");
		pnl00_new.setBackground(new Color(0, 0, 0));
		lbl00_new.setText("#000000");
		lblDeletePreset.setEnabled(false);
	}// GEN-LAST:event_lblDeletePresetMouseClicked

	private void lblSavePresetMouseClicked(MouseEvent evt) {// GEN-FIRST:event_lblSavePresetMouseClicked
		if (!lblSavePreset.isEnabled())
			return;

		showBusyIcon(500);
		// Overwrites the selected preset with the current swatch colors and writes the file. Save
		// is disabled afterwards until another swatch edit.
		String strSelectedItem = (String) cmbPreset.getSelectedItem();
		if (strSelectedItem != null && strSelectedItem != "") {
			ColorMap.setColorMap(strSelectedItem, getNewColorMap());
			ColorMap.saveToXml(strColorMapPresets, strSelectedItem);
			lblSavePreset.setEnabled(false);
		}
	}// GEN-LAST:event_lblSavePresetMouseClicked

	/**
	 * Shows a preset's colors on the replacement swatches. If ColorMap has no map for the selected
	 * name, including when nothing is selected, the swatches and icon states stay as they are.
	 */
	private void cmbPresetActionPerformed(ActionEvent evt) {// GEN-FIRST:event_cmbPresetActionPerformed
		String strSelectedItem = (String) cmbPreset.getSelectedItem();
		ColorMap cmNew = ColorMap.getColorMap(strSelectedItem);
		if (cmNew == null)
			return;

		// A freshly loaded preset has no unsaved edits, and a selected preset can be deleted.
		lblSavePreset.setEnabled(false);
		lblDeletePreset.setEnabled(true);

		// Keys are the upper-case hex strings that getNewColorMap uses. A missing key leaves that
		// swatch and label as they were instead of resetting them.
		Color c = cmNew.get("#FFFFFF");
		if (c != null) {
			pnlFF_new.setBackground(c);
			lblFF_new.setText(ColorMap.ColorToString(c));
		}

		c = cmNew.get("#AAAAAA");
		if (c != null) {
			pnlAA_new.setBackground(c);
			lblAA_new.setText(ColorMap.ColorToString(c));
		}

		c = cmNew.get("#555555");
		if (c != null) {
			pnl55_new.setBackground(c);
			lbl55_new.setText(ColorMap.ColorToString(c));
		}

		c = cmNew.get("#000000");
		if (c != null) {
			pnl00_new.setBackground(c);
			lbl00_new.setText(ColorMap.ColorToString(c));
		}
	}// GEN-LAST:event_cmbPresetActionPerformed

	/**
	 * Stores the current swatch colors under a name the user types, writes the file and selects
	 * the new entry. Cancel returns null and an empty name is ignored; the busy icon still shows.
	 */
	private void lblAddPresetMouseClicked(MouseEvent evt) {// GEN-FIRST:event_lblAddPresetMouseClicked
		showBusyIcon(500);
		String strNewName = JOptionPane.showInputDialog(this,
				"Enter the name for the new color map:", "New color map",
				JOptionPane.PLAIN_MESSAGE);
		if (strNewName != null && !strNewName.isEmpty()) {
			ColorMap.setColorMap(strNewName, getNewColorMap());
			ColorMap.saveToXml(strColorMapPresets, strNewName);
			lblSavePreset.setEnabled(false);

			// Index 0 is ignored by the sorted combo model, so the name lands in sorted position.
			// An existing name gets a second, equal entry placed after the first.
			cmbPreset.insertItemAt(strNewName, 0);
			// Changing the selection fires cmbPresetActionPerformed, which reloads the map just
			// stored, disables save and enables delete.
			cmbPreset.setSelectedItem(strNewName);

		}
	}// GEN-LAST:event_lblAddPresetMouseClicked

	/**
	 * Pressing Enter in the field normalizes the typed path through setDestination.
	 */
	private void txtDestinationActionPerformed(ActionEvent evt) {// GEN-FIRST:event_txtDestinationActionPerformed
		setDestination(txtDestination.getText());
	}// GEN-LAST:event_txtDestinationActionPerformed

	private void txtSourceActionPerformed(ActionEvent evt) { // GEN-FIRST:event_txtSourceActionPerformed
		// setSource clears the field first, so an invalid directory leaves the field empty.
		setSource(txtSource.getText());
	} // GEN-LAST:event_txtSourceActionPerformed

	private void chkKeepManifestActionPerformed(ActionEvent evt) {// GEN-FIRST:event_chkKeepManifestActionPerformed
		// Mutual exclusion of the two sub-options. Example: checking Keep manifest disables
		// Scribbled pages only, and unchecking it re-enables it. Both checkbox handlers run the
		// same two lines, so either click reapplies the rule.
		chkScribblesOnly.setEnabled(!chkKeepManifest.isSelected());
		chkKeepManifest.setEnabled(!chkScribblesOnly.isSelected());
	}// GEN-LAST:event_chkKeepManifestActionPerformed

	private void chkScribblesOnlyActionPerformed(ActionEvent evt) {// GEN-FIRST:event_chkScribblesOnlyActionPerformed
		chkScribblesOnly.setEnabled(!chkKeepManifest.isSelected());
		chkKeepManifest.setEnabled(!chkScribblesOnly.isSelected());
	}// GEN-LAST:event_chkScribblesOnlyActionPerformed

	private void pntMap00ActionPerformed(ActionEvent evt) {// GEN-FIRST:event_pntMap00ActionPerformed
		// The chooser opens on the current replacement color and returns null on cancel, so a
		// cancelled dialog changes nothing.
		Color c = JColorChooser.showDialog(this, "#000000 color mapping", pnl00_new
				.getBackground());
		if (c != null) {
			pnl00_new.setBackground(c);
			lbl00_new.setText(ColorMap.ColorToString(c));
			// Save becomes available only when a preset is selected, since it writes under the
			// selected name.
			lblSavePreset.setEnabled(cmbPreset.getSelectedIndex() >= 0);
		}
	}// GEN-LAST:event_pntMap00ActionPerformed

	private void pntMap55ActionPerformed(ActionEvent evt) {// GEN-FIRST:event_pntMap55ActionPerformed
		Color c = JColorChooser.showDialog(this, "#555555 color mapping", pnl55_new
				.getBackground());
		if (c != null) {
			pnl55_new.setBackground(c);
			lbl55_new.setText(ColorMap.ColorToString(c));
			lblSavePreset.setEnabled(cmbPreset.getSelectedIndex() >= 0);
		}
	}// GEN-LAST:event_pntMap55ActionPerformed

	private void pntMapAAActionPerformed(ActionEvent evt) {// GEN-FIRST:event_pntMapAAActionPerformed
		Color c = JColorChooser.showDialog(this, "#AAAAAA color mapping", pnlAA_new
				.getBackground());
		if (c != null) {
			pnlAA_new.setBackground(c);
			lblAA_new.setText(ColorMap.ColorToString(c));
			lblSavePreset.setEnabled(cmbPreset.getSelectedIndex() >= 0);
		}
	}// GEN-LAST:event_pntMapAAActionPerformed

	private void pntMapFFActionPerformed(ActionEvent evt) {// GEN-FIRST:event_pntMapFFActionPerformed
		Color c = JColorChooser.showDialog(this, "#FFFFFF color mapping", pnlFF_new
				.getBackground());
		if (c != null) {
			pnlFF_new.setBackground(c);
			lblFF_new.setText(ColorMap.ColorToString(c));
			lblSavePreset.setEnabled(cmbPreset.getSelectedIndex() >= 0);
		}
	}// GEN-LAST:event_pntMapFFActionPerformed

	private void btnExitActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnExitActionPerformed
		// Posting WINDOW_CLOSING instead of disposing sends Exit through the same path as the
		// window's close box. formWindowClosing saves the preset, and EXIT_ON_CLOSE then ends the
		// process.
		Toolkit t = Toolkit.getDefaultToolkit();
		EventQueue eq = t.getSystemEventQueue();
		eq.postEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}// GEN-LAST:event_btnExitActionPerformed

	private void btnMergeActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnMergeActionPerformed
		// Paths are passed as the fields show them; they were normalized when set through
		// setSource and setDestination.
		String strInputPath = txtSource.getText();
		String strOutputPath = txtDestination.getText();
		// Merge codes: Create new with Keep manifest gives 'm', Create new with Scribbled pages
		// only gives 's', plain Create new gives 'n', Existing gives 'e' and Replace all gives
		// 'r'. Keep manifest is checked first, so it wins if both boxes are checked; 'n' is also
		// the fallback.
		char cMergeType = 'n';

		if (rbtMTCreateNew.isSelected()) {
			if (chkKeepManifest.isSelected())
				cMergeType = 'm';
			else
				cMergeType = chkScribblesOnly.isSelected() ? 's' : 'n';
		} else if (rbtMTExisting.isSelected())
			cMergeType = 'e';
		else if (rbtMTReplaceAll.isSelected())
			cMergeType = 'r';

		// The merge runs synchronously on the event thread between the wait and default cursor
		// changes, so the window does not respond until Merge returns.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		ScribbleMerger.Merge(strInputPath, strOutputPath, cMergeType,
				getNewColorMap());
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	}// GEN-LAST:event_btnMergeActionPerformed

	/**
	 * Shows the busy label and hides it after nTime_ms with a one-shot Swing Timer, which fires on
	 * the event thread. Each call starts its own timer, so overlapping calls end at the earliest
	 * expiry: calls at 0 and 300 ms with 500 ms each hide the label at 500 ms.
	 */
	protected void showBusyIcon(int nTime_ms) {
		lblBusy.setVisible(true);

		Timer timer = new Timer(nTime_ms, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lblBusy.setVisible(false);
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * Builds a new map from the four replacement swatch backgrounds, keyed by the gray each one
	 * replaces. Merging, saving and adding presets all read the mapping from here.
	 */
	protected ColorMap getNewColorMap() {
		ColorMap mapColors = new ColorMap();
		mapColors.put("#000000", pnl00_new.getBackground());
		mapColors.put("#555555", pnl55_new.getBackground());
		mapColors.put("#AAAAAA", pnlAA_new.getBackground());
		mapColors.put("#FFFFFF", pnlFF_new.getBackground());
		return mapColors;
	}

	private void btnDestinationActionPerformed(ActionEvent evt) {
		// Opens on whatever the field holds, even an empty or nonexistent path.
		File fileOutput = new File(txtDestination.getText());

		JFileChooser fc = new JFileChooser();
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setSelectedFile(fileOutput);
		// Directories pass the filter so the user can navigate, and only files ending in ".pdf"
		// (any case) are listed for picking.
		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory()
						|| f.getName().toLowerCase().endsWith(".pdf");
			}

			public String getDescription() {
				return "pdf directories";
			}
		};
		fc.setFileFilter(ff);

		// A save dialog, so a file that does not exist yet can be named; setDestination then
		// appends ".pdf" if it is missing.
		int nReturnValue = fc.showSaveDialog(this); // ok, cancel, error
		if (nReturnValue == JFileChooser.APPROVE_OPTION)
			setDestination(fc.getSelectedFile().getAbsolutePath());
	}

	private void rbtMTReplaceAllActionPerformed(ActionEvent evt) {
		// GEN-FIRST:event_rbtMTReplaceAllActionPerformed
		chkScribblesOnly.setEnabled(false);
		chkKeepManifest.setEnabled(false);

		lblDestination.setEnabled(false);
		txtDestination.setEnabled(false);
		btnDestination.setEnabled(false);

		// Sets the destination field to the source directory itself.
		FixDestination();

	}
	// GEN-LAST:event_rbtMTReplaceAllActionPerformed

	private void rbtMTExistingActionPerformed(ActionEvent evt) {
		// GEN-FIRST:event_rbtMTExistingActionPerformed
		chkScribblesOnly.setEnabled(false);
		// Same locking as Replace all; only the destination FixDestination derives differs.
		chkKeepManifest.setEnabled(false);

		lblDestination.setEnabled(false);
		txtDestination.setEnabled(false);
		btnDestination.setEnabled(false);

		// Sets the destination to the source directory's own-named pdf inside it.
		FixDestination();
	}
	// GEN-LAST:event_rbtMTExistingActionPerformed

	private void rbtMTCreateNewActionPerformed(ActionEvent evt) {
		// GEN-FIRST:event_rbtMTCreateNewActionPerformed
		chkScribblesOnly.setEnabled(!chkKeepManifest.isSelected());
		// Re-applies the checkbox mutual exclusion instead of enabling both, because one of them
		// may still be checked from earlier.
		chkKeepManifest.setEnabled(!chkScribblesOnly.isSelected());

		// The destination becomes user-editable again; FixDestination then clears it if it still
		// holds a path derived for another mode.
		lblDestination.setEnabled(true);
		txtDestination.setEnabled(true);
		btnDestination.setEnabled(true);

		FixDestination();
	}
	// GEN-LAST:event_rbtMTCreateNewActionPerformed

	private void FixDestination() {
		// Adjusts the destination to the selected merge type, and only when the source text names
		// an existing directory. Create new clears a destination equal to the source directory or
		// its own-named pdf, so a path set by another mode is not reused for a new file.
		if (rbtMTCreateNew.isSelected()) {
			File fileInput = new File(txtSource.getText());
			if (fileInput != null && fileInput.isDirectory()) // iRex dir
			{
				String strSourceDir = fileInput.getAbsolutePath();
				// Example: source /data/book gives /data/book and /data/book/book.pdf as the two
				// paths that Create new clears.
				String strSourcePDF = fileInput.getAbsolutePath()
						+ File.separator + fileInput.getName() + ".pdf";

				String strDestination = txtDestination.getText();
				if (strDestination.equals(strSourceDir)
						|| strDestination.equals(strSourcePDF))
					txtDestination.setText("");
			}
		} else if (rbtMTExisting.isSelected()) {
			File fileInput = new File(txtSource.getText());
			if (fileInput != null && fileInput.isDirectory()) // iRex dir
				setDestination(fileInput.getAbsolutePath() + File.separator
						+ fileInput.getName());
		} else if (rbtMTReplaceAll.isSelected()) {
			File fileInput = new File(txtSource.getText());
			if (fileInput != null && fileInput.isDirectory()) // iRex dir
				txtDestination.setText(fileInput.getAbsolutePath());
		}

	}

	private void btnSourceActionPerformed(ActionEvent evt) {
		File fileInput = new File(txtSource.getText());

		JFileChooser fc = new JFileChooser();
		fc.setAcceptAllFileFilterUsed(false);
		// Directory-only selection; setSource then also requires manifest.xml and scribble.irx
		// inside the chosen directory.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setSelectedFile(fileInput);
		FileFilter ff = new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}

			public String getDescription() {
				return "iRex pdf directories";
			}
		};
		fc.setFileFilter(ff);

		int nReturnValue = fc.showOpenDialog(this); // ok, cancel, error
		if (nReturnValue == JFileChooser.APPROVE_OPTION)
			setSource(fc.getSelectedFile().getAbsolutePath());
	}

	/**
	 * The drag callbacks do nothing, so there is no drag-over feedback; acceptance is decided only
	 * in drop.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	public void dragExit(DropTargetEvent dte) {
	}

	/**
	 * A file list is preferred over plain text, and the chosen path goes to the field matching the
	 * drop target. acceptDrop must precede getTransferData. Any exception prints a stack trace and
	 * rejects the drop.
	 */
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				// Only the first dropped file is used. An empty list throws, and the catch rejects
				// the drop.
				File file = (File) ((List) tr
						.getTransferData(DataFlavor.javaFileListFlavor)).get(0);
				if (file != null) {

					// The event source is the DropTarget that received the drop, not the text
					// field.
					if (dtde.getSource() == dtSource) {
						setSource(file.getAbsolutePath());
					} else {
						setDestination(file.getAbsolutePath());
					}

				}
				dtde.dropComplete(true);
			} else if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				// Text drops are treated as paths and go through the same setters, so they are
				// validated or normalized there.
				String str = (String) tr
						.getTransferData(DataFlavor.stringFlavor);
				if (str != null) {

					if (dtde.getSource() == dtSource) {
						setSource(str);
					} else {
						setDestination(str);
					}

				}
				dtde.dropComplete(true);
			} else
				dtde.rejectDrop();
		} catch (Exception e) {
			e.printStackTrace();
			dtde.rejectDrop();
		}
	}

	/**
	 * Accepts a directory only if it exists and contains manifest.xml and scribble.irx, and
	 * returns whether it was accepted. The field is cleared before the checks, so a rejected path
	 * leaves it empty instead of showing the previous source.
	 */
	private boolean setSource(String strSource) {
		File fileSource = new File(strSource);

		txtSource.setText("");
		if (!(fileSource.exists() && fileSource.isDirectory()))
			return false;

		// getAbsoluteFile here is joined into the string through File.toString, so the check paths
		// are absolute.
		if (!((new File(fileSource.getAbsoluteFile() + File.separator
				+ "manifest.xml")).exists() && (new File(fileSource
				.getAbsoluteFile()
				+ File.separator + "scribble.irx")).exists()))
			return false;

		txtSource.setText(fileSource.getAbsolutePath());

		// With no destination yet, the parent path plus a separator makes setDestination default
		// to output.pdf. Example: source /data/book gives /data/ and then /data/output.pdf.
		if (txtDestination.getText() == null
				|| txtDestination.getText().length() == 0)
			setDestination(fileSource.getParent() + File.separator);

		// Runs after the default so a mode-specific destination, such as the source directory for
		// Replace all, replaces it.
		FixDestination();
		return true;
	}

	/**
	 * Turns any path into an absolute pdf path in the destination field. Example: "out" becomes
	 * <working dir>/out.pdf, and "a.PDF" stays as is because the check ignores case.
	 */
	private void setDestination(String strDest) {
		File fileDest = new File(strDest);
		String strDestination = fileDest.getAbsolutePath();

		// Tests the raw argument, because getAbsolutePath drops a trailing separator; "/data/"
		// thus becomes /data/output.pdf.
		if (strDest.endsWith(File.separator))
			strDestination = strDestination + File.separator + "output.pdf";
		if (!strDestination.toLowerCase().endsWith(".pdf"))
			strDestination += ".pdf";

		txtDestination.setText(strDestination);

	}

	// GEN-BEGIN:variables
	private ButtonGroup btgMergeType;
	private JButton btnDestination;
	private JButton btnExit;
	private JButton btnMerge;
	private JButton btnSource;
	private JCheckBox chkKeepManifest;
	private JCheckBox chkScribblesOnly;
	/**
	 * Uses the sorted model installed in initComponents; the selected name is the preset that
	 * save, delete and window close act on.
	 */
	private JComboBox cmbPreset;
	private JLabel lbl00;
	private JLabel lbl00_new;
	private JLabel lbl55;
	private JLabel lbl55_new;
	private JLabel lblAA;
	private JLabel lblAA_new;
	private JLabel lblAddPreset;
	private JLabel lblBusy;
	private JLabel lblDeletePreset;
	private JLabel lblDestination;
	private JLabel lblFF;
	private JLabel lblFF_new;
	private JLabel lblSavePreset;
	private JLabel lblSource;
	private JPanel pnlAA;
	private JPanel pnl00;
	/**
	 * The four "_new" panels hold the edited mapping in their backgrounds; their "_new" labels
	 * only mirror that color as hex text.
	 */
	private JPanel pnl00_new;
	private JPanel pnl55;
	private JPanel pnl55_new;
	private JPanel pnlAA_new;
	private JPanel pnlColorMapping;
	private JPanel pnlDestination;
	private JPanel pnlFF;
	private JPanel pnlFF_new;
	private JPanel pnlMergeType;
	private JPanel pnlSource;
	/**
	 * Each "->" button opens a color chooser for the replacement swatch in its row.
	 */
	private JButton pntMap00;
	private JButton pntMap55;
	private JButton pntMapAA;
	private JButton pntMapFF;
	/**
	 * The selected radio button decides both the merge code and which branch FixDestination takes.
	 */
	private JRadioButton rbtMTCreateNew;
	private JRadioButton rbtMTExisting;
	private JRadioButton rbtMTReplaceAll;
	private JTextField txtDestination;
	private JTextField txtSource;
	// End of variables declaration//GEN-END:variables

}
