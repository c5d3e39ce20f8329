/*
 * Manages a configurable pick-list point whose items are rows of column strings. The rows come
 * from chunked or numbered settings, a delimited text file, or another point. The constructor
 * reads the formats, columns and filters and may load fixed rows. Next, init fills items from a
 * local path or a shared point, sorts them and may put a blank item first. prepareItems derives
 * filteredItems from items using the filter points and the distinct setting. update,
 * updateSelectionFromValue and updateValueFromSelection keep the point's value, the selection
 * index or flags, the widgets and the column points in step. Items are shown either by a spinner
 * that opens a searchable dialog or by a SelectionView whose delegate callbacks land here.
 */
package com.quanolix.android.project;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garlaria.client.TextFileHelper;
import com.garlaria.client.UltradropFilter;
import com.quanolix.android.Application;
import com.quanolix.android.Debug;
import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.Value;
import com.quanolix.android.views.SelectionView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.garronor.iomobile.mda.R;

/**
 * Acts as the SelectionView delegate in selection mode. Dependency callbacks from filter points
 * and from a shared source point arrive through onDep.
 */
public class UltraDropPoint extends Point implements DialogInterface.OnClickListener, SelectionView.ISelectionViewDelegate {
	public static final String CLSID = "6741dda0-05c6-41be-8451-67a7b447dff6"; //$NON-NLS-1$

	/**
	 * Values read from the "displaymode" setting. createView logs an error for any other value and
	 * builds no list widget.
	 */
	private static final int UltraDropDisplayModeDropList = 0;
	private static final int UltraDropDisplayModeSelection = 1;

	/**
	 * Marks single-select mode with no chosen row. Any index stored in selection refers to
	 * filteredItems, not items.
	 */
	private static final int IndexForNoSelection = -1;

	/**
	 * Holds the column index whose bare tag alone forms the output format, or -1 when the format
	 * must be expanded for each item. For example, output "<% Value %>" with column 0 named
	 * "value" gives 0, because the spaceless format "<%Value%>" matches case-insensitively.
	 */
	private int outputCache = -1;
	private int displayCache = -1;

	// The list of items
	private ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Holds the single-select position in filteredItems. It is set by updateSelectionFromValue, by
	 * a dialog click or by the selection view, and prepareItems resets it to -1.
	 */
	public int selection = -1;
	/**
	 * Static, so it is shared by every instance and reset by each constructor. It collects the
	 * display strings picked in the dialog.
	 */
	public static ArrayList<String> selectedChildren;

	// Cached values
	private final boolean multiple;
	/**
	 * sepSpace is the separator followed by a space and joins multi-select values. With ";" two
	 * picks give "a; b; ".
	 */
	private final String sep, sepSpace;

	// Formats
	private final String output;
	private final String display;

	// Local widgets
	private Spinner control = null;
	private TextView text = null;

	/**
	 * A positive size makes the drop list wrap its content in a right-aligned bordered box instead
	 * of a bordered container.
	 */
	private final int size;

	// Dynamic control specific options
	private final boolean filterAll;
	private int additionalFilterConditionsCount = 0;
	private final boolean expandLock;
	private final String dynamicPath;
	private final String sharePoint;
	/**
	 * A value of 1 makes prepareItems keep only the first item for each display string.
	 */
	private int isDistinct;

	private int displayMode = UltraDropDisplayModeDropList;

	// Column options
	private final String columnNames[];
	private final String columnPoints[];

	private boolean insertBlankItem;
	private boolean sortItems;
	public ArrayList<Item> filtered;

	/**
	 * Holds a source point that is not an UltraDropPoint. Its value text is parsed as rows in
	 * start and onDep.
	 */
	private Point loadFromSharePoint;
	/**
	 * Rebuilt each time the dialog opens. onDep refreshes it when the shared source reloads.
	 */
	private ArrayAdapter<String> adapter;
    /**
     * Holds the visible subset of items, rebuilt by prepareItems. All positions in selection,
     * selected and the selection view index into this list.
     */
    private List<Item> filteredItems = new ArrayList<Item>();
    /**
     * Holds the display strings of filteredItems at dialog open. A clicked row's text is mapped
     * back to a position here with indexOf, which finds the first equal string.
     */
    private List<String> allItems = new ArrayList<String>();
    private int count = 0;

    /**
     * Holds the multi-select flags, indexed by position in filteredItems and replaced by
     * updateSelectionFromValue.
     */
    private boolean[] selected = null;
	private SelectionView selectionView;

	private ArrayList<UltradropFilter> filters;


	/**
	 * Holds the extension of the desktop file path. "csv" makes comma the first delimiter tried.
	 */
	private String resourceFileType;

	/**
	 * Reads every setting from the custom point. Rows are built only when neither a local path nor
	 * a share point is set; those two sources are loaded later in init.
	 */
	public UltraDropPoint(CustomPoint point) throws Exception {
		super(point);

		size = point.getInt("Size", 0); //$NON-NLS-1$
		multiple = point.getBool("MultiSelect", false); //$NON-NLS-1$
		sep = point.getString("Separator", ";"); //$NON-NLS-1$ //$NON-NLS-2$
		sepSpace = sep + " "; //$NON-NLS-1$

		output = point.getString("Format.Output", "<% Value %>"); //$NON-NLS-1$ //$NON-NLS-2$
		display = point.getString("Format.Display", "<% Display %>"); //$NON-NLS-1$ //$NON-NLS-2$
		filterAll = point.getBool("Filter.All", false); //$NON-NLS-1$
		additionalFilterConditionsCount = point.getInt("Filter.AdditionalFilterConditionsCount", 0); //$NON-NLS-1$

		expandLock = point.getBool("Expand.Lock", true); //$NON-NLS-1$
		dynamicPath = point.getString("Dynamic.LocalPath"); //$NON-NLS-1$
		sharePoint = point.getString("Share.Point"); //$NON-NLS-1$
		isDistinct = point.getInt("displaydistinct", 0); //$NON-NLS-1$

		// Column names and their optional target points are read from 1-based keys "Column.N.Name"
		// and "Column.N.Point".
		columnNames = new String[point.getInt("Column.Count", 0)]; //$NON-NLS-1$
		columnPoints = new String[columnNames.length];

		selectedChildren = new ArrayList<String>();

		// Spaces are stripped so "<% Name %>" and "<%Name%>" both count as a single-column format.
		String outputNS = output.replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String displayNS = display.replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		for (int n = 0; n < columnNames.length; ++n) {
			columnNames[n] = point.getString("Column." + (n + 1) + ".Name", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			columnPoints[n] = point.getString("Column." + (n + 1) + ".Point"); //$NON-NLS-1$ //$NON-NLS-2$

			if (outputNS.equalsIgnoreCase("<%" + columnNames[n] + "%>")) { //$NON-NLS-1$ //$NON-NLS-2$
				outputCache = n;
			}
			if (displayNS.equalsIgnoreCase("<%" + columnNames[n] + "%>")) { //$NON-NLS-1$ //$NON-NLS-2$
				displayCache = n;
			}
		}
		displayMode = point.getInt("displaymode", 0); //$NON-NLS-1$
		insertBlankItem = point.getBool("insertblankitem", false); //$NON-NLS-1$
		sortItems = point.getBool("sortitems", false); //$NON-NLS-1$

		String filterPointName = point.getString("Filter.Point"); //$NON-NLS-1$
        String filterColumnName = point.getString("Filter.Column"); //$NON-NLS-1$
        int filterCondition = point.getInt("Filter.Condition", 0); //$NON-NLS-1$
		filters = new ArrayList<UltradropFilter>();

		// 1st filter
		UltradropFilter ultraDropPointFilter = new UltradropFilter(point.getString("filter.column"), point.getInt("filter.condition", 0), point.getString("filter.point"), columnNames, project, filterAll); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (ultraDropPointFilter.isFilterConditionAvailable()) {
			filters.add(ultraDropPointFilter);

			// Additional Filters
			if (additionalFilterConditionsCount > 0) {
	            // add the ultradrop point filters
	            for (int i = 1; i <= additionalFilterConditionsCount; i++) {
	                String filterName = String.format("filter.additionalfilter.%s", i);  //$NON-NLS-1$
	                String filterColumname = String.format("%s.column", filterName); //$NON-NLS-1$
	                String filterConditionName = String.format("%s.condition", filterName); //$NON-NLS-1$
	                String filterPointname = String.format("%s.point", filterName); //$NON-NLS-1$

	                UltradropFilter filter = new UltradropFilter(point.getString(filterColumname), point.getInt(filterConditionName, 0), point.getString(filterPointname), columnNames, project, filterAll);
	                filters.add(filter);
	                Debug.log(String.format("AdditionalFilter column: %s, point: %s", filter.column, filter.pointName)); //$NON-NLS-1$
	            }
	        }
		}

		// Dynamic and shared sources fill items in init, so no fixed rows or desktop file are
		// read.
		if (dynamicPath != null) {
			return;
		} else if (sharePoint != null) {
			return;
		}

		// Chunked data
		int chunksCount = point.getInt("Chunks.Count", 0); //$NON-NLS-1$
		int colCount = columnNames.length;
		if (chunksCount > 0) {

			// Re-assemble chunks
			StringBuilder sb = new StringBuilder();
			for (int n = 0; n < chunksCount; ++n) {
				String s = point.getString("Chunk." + (n + 1), ""); //$NON-NLS-1$ //$NON-NLS-2$

				// Skip BOM
				if (n == 0) {
					// Only the first chunk can begin with a byte-order mark, so it alone is
					// stripped before joining.
					s = TextFileHelper.readStringWithoutBOM(s);
				}

				sb.append(s);
			}
			String content = sb.toString();

			// Split into columns and add
			int n = point.getInt("Items.Count", 0); //$NON-NLS-1$
			int p = 0;
			boolean complete = false;
			for (int i = 0; i < n; ++i) {
				String[] ss = new String[colCount];
				if (complete) {
					for (int j = 0; j < colCount; ++j) {
						ss[j] = ""; //$NON-NLS-1$
					}
				} else {
					for (int j = 0; j < colCount; ++j) {
						int t = content.indexOf("\t", p); //$NON-NLS-1$
						if (t >= 0) {
							ss[j] = content.substring(p, t);
							p = t + 1;
						} else {
							ss[j] = content.substring(p);
							for (++j; j < colCount; ++j) {
								ss[j] = ""; //$NON-NLS-1$
							}
							complete = true;
							break;
						}
					}
				}

				Item item = new Item(this, ss);
				items.add(item);
			}

			// Discrete items
		} else {
			// Reads fixed rows from 1-based keys "Items.I.J". A missing key gives "".
			int n = point.getInt("Items.Count", 0); //$NON-NLS-1$
			for (int i = 0; i < n; ++i) {
				String[] ss = new String[columnNames.length];
				String prefix = "Items." + (i + 1) + "."; //$NON-NLS-1$ //$NON-NLS-2$
				for (int j = 0; j < ss.length; ++j) {
					ss[j] = point.getString(prefix + (j + 1), ""); //$NON-NLS-1$
				}

				Item item = new Item(this, ss);
				items.add(item);
			}
		}

		// Load dynamic desktop data if exists
		String desktoppath = point.getString("dynamic.desktoppath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		boolean desktopsave = point.getBool("dynamic.desktopsave", false); //$NON-NLS-1$
		boolean desktopmonitor = point.getBool("dynamic.desktopmonitor", false); //$NON-NLS-1$
		// The desktop copy is read only if it is both saved and monitored and a path is given.
		// Loading it replaces any rows read above.
		if (desktopsave && desktopmonitor && desktoppath.length() > 0) {
			String baseFileLocation = Application.instance().getFileForProjectResource(project.getUnique(), desktoppath);
			// Records the file's extension so getFieldDelimterFromLines can prefer commas for csv.
			this.resourceFileType =  MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(desktoppath)).toString());

			File file = new File(Environment.getDocumentsDirectory(), baseFileLocation);
			if (file.exists()) {
                // loadDynamicDataFromStream closes the stream. It also clears items before
                // parsing, sorts, inserts the blank item and calls updateDeps.
                loadDynamicDataFromStream(new FileInputStream(file));
			}
		}
	}

	// Initialise
	@Override
	public void init() {

		// Only load data if a static list of items hasn't been added (e.g. desktop data)
		if(this.items.isEmpty()) {
			if (dynamicPath != null) {
				loadDynamicData();

			} else if (sharePoint != null) {
				Point point = project.findPoint(sharePoint);
				if (point != null) {
					if (point instanceof UltraDropPoint) {
						// Copies the source point's rows without its blank item and binds each
						// copy to this point. The copies then format through this point's own
						// display and output templates while sharing the same value arrays.
						UltraDropPoint udp = (UltraDropPoint) point;
						if (udp.items.isEmpty()) {
							udp.loadDynamicData();
						}

						items = new ArrayList<Item>();
						for (Item i : udp.items) {
							if (i.isBlankItem()) {
								continue;
							}

							Item x = new Item(this, i._values);
							items.add(x);
						}
					} else {
						// Wait until the source point is loaded
						point.addDep(this);
						loadFromSharePoint = point;
					}
				}
			}
		}

		// Sort items
		if (sortItems) {
			// Sorts by display string. Sorting comes before the blank is inserted, so the blank
			// item stays first.
			Collections.sort(items);
		}

		// Insert blank item
		if (shouldBlankItemBeInserted()) {
			items.add(0, new BlankItem());
		}

		// Register the filter points
        if(filters.size() > 0) {
            for (UltradropFilter filter : filters) {
				// Each filter is loaded before its point name is read. Registering with every
				// filter point makes onDep run when one of them changes.
				filter.load();
				if (filter.pointName != null) {
                    Point point = project.findPoint(filter.pointName);
                    if (point != null) {
                        point.addDep(UltraDropPoint.this);
                    }
                }
            }
        }
	}

	// Load dynamic data
	private void loadDynamicData() {
		if (dynamicPath == null) {
			return;
		}
		// Converts backslashes to slashes and maps "/My Documents/" to "/sdcard/". For example,
		// "C:\My Documents\a.txt" becomes "C:/sdcard/a.txt". A missing file only prints a stack
		// trace and leaves items as they were.
		String p = dynamicPath.replace("\\", "/").replace("/My Documents/", "/sdcard/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
            loadDynamicDataFromStream(new FileInputStream(p));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

    private void loadDynamicDataFromStream(InputStream file){
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(file);
            // The mark lets reset rewind the bytes read during mark detection when no mark is
            // found.
            stream.mark(4);

            int a = stream.read();
            int b = stream.read();
            int c;
            String encoding;
            // A two-byte mark selects UTF-16 big or little endian and a three-byte mark selects
            // UTF-8. Those bytes are left consumed so they do not reach the text. When no mark
            // matches, the stream is rewound and read as ISO-8859-1.
            if ((a == 0xFE) && (b == 0xFF)) {
                encoding = "UTF-16BE"; //$NON-NLS-1$
            } else if ((a == 0xFF) && (b == 0xFE)) {
                encoding = "UTF-16LE"; //$NON-NLS-1$
            } else if ((a == 0xEF) && (b == 0xBB) && ((c = stream.read()) == 0xBF)) {
                encoding = "UTF-8"; //$NON-NLS-1$
            } else {
                stream.reset();
                encoding = "ISO-8859-1"; //$NON-NLS-1$
            }
            loadDynamicDataFromInputStream(stream, encoding);

        } catch (Exception e) {
            // Any failure, such as an unknown charset or a parse error, is shown as a long toast
            // instead of being thrown. The stream is closed in every case.
            Toast.makeText(Application.instance(), e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

	/**
	 * Parses a shared point's value text the same way as a file: it collects the lines, picks a
	 * delimiter and then builds the rows.
	 */
	private void loadDynamicDataFromString(String reportData) {
		int colCount = columnNames.length;

		StringReader inputStringReader = new StringReader(reportData);
		BufferedReader inputStringBufferReader = new BufferedReader(inputStringReader);
		ArrayList<String> inputLines  = new ArrayList<String>();

		try {
			String currentLine;
			while ((currentLine = inputStringBufferReader.readLine()) != null) {
				inputLines.add(currentLine);
			}
		} catch (Exception e) {
		}

		String fieldDelimiter = getFieldDelimterFromLines(inputLines, colCount);

		loadDynamicDataFromScanner(inputLines, fieldDelimiter);
	}

	private void loadDynamicDataFromInputStream(BufferedInputStream stream, String encoding) {
		int colCount = columnNames.length;

		InputStreamReader inputStreamReader = new InputStreamReader(stream, Charset.forName(encoding));
		BufferedReader inputStreamBufferReader = new BufferedReader(inputStreamReader);
		ArrayList<String> inputLines  = new ArrayList<String>();

		// A read error ends reading quietly. Only the lines read so far are parsed.
		try {
			String currentLine;
			while ((currentLine = inputStreamBufferReader.readLine()) != null) {
				inputLines.add(currentLine);
			}
		} catch (Exception e) {
		}

		// try determine the delimiter
		String fieldDelimiter = getFieldDelimterFromLines(inputLines, colCount);
		loadDynamicDataFromScanner(inputLines, fieldDelimiter);
	}

	/**
	 * Replaces all items with one item per line, including empty lines, which become a row of
	 * empty strings.
	 */
	private void loadDynamicDataFromScanner(ArrayList<String> inputLines, String fieldDelimiter) {
		this.items.clear();

		boolean firstLine = true;
		for (String currentLine : inputLines) {

			// try read without BOM
			if (firstLine) {
				try {
					currentLine = TextFileHelper.readStringWithoutBOM(currentLine);
				} catch (Exception e) {
				}
			}

			String[] lineArray;
			if (fieldDelimiter != null) {
				// split takes a regular expression, and neither tab nor comma is special in one.
				// Trailing empty fields are dropped by split and then refilled as "" below.
				lineArray = currentLine.split(fieldDelimiter);
			} else {
				lineArray = new String[] {currentLine};
			}

			if (lineArray.length == this.columnNames.length) {
				for (int n = 0; n < this.columnNames.length;
                     ++n) {
					lineArray[n] = lineArray[n].trim();
				}
			} else {
				// Pads short lines with "" and drops extra fields. With three columns, "a,b" gives
				// a,b,"" and "a,b,c,d" gives a,b,c.
				String [] ss = new String[this.columnNames.length];
				for (int n = 0; n < this.columnNames.length; ++n) {
					ss[n] = (n < lineArray.length) ? lineArray[n].trim() : ""; //$NON-NLS-1$
				}
				lineArray = ss;
			}

			Item item = new Item(this, lineArray);
			items.add(item);
			firstLine = false;
		}

		// Insert blank item
		if (shouldBlankItemBeInserted()) {
			// The blank is inserted before sorting. Its empty display string compares below any
			// non-empty one, so it stays first after the sort.
			items.add(0, new BlankItem());
		}

		if (sortItems) {
			Collections.sort(items);
		}

		// Notifies dependents that the item list changed.
		updateDeps();
	}

	/**
	 * Tries tab then comma, or comma then tab for csv files. It returns the first delimiter that
	 * splits the leading lines into exactly the expected column count, otherwise the first
	 * candidate. For example, a csv whose lines read "a,b" with two columns returns ",".
	 */
	public String getFieldDelimterFromLines(ArrayList<String> inputLines, int expectedFieldCount) {
		String possibleDelimeters[] = new String[] { "\t", "," }; //$NON-NLS-1$ //$NON-NLS-2$
		if ((this.resourceFileType != null) && (this.resourceFileType.length() > 0)) {

			if (this.resourceFileType.equalsIgnoreCase("csv")) {
				possibleDelimeters = new String[] { ",", "\t" } ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}


		for (String delimeter : possibleDelimeters) {
			if (doLinesContainExpectedDelimiter(inputLines, delimeter, expectedFieldCount)) {
				return delimeter;
			}
		}

		return possibleDelimeters[0];
	}

	public boolean doLinesContainExpectedDelimiter(ArrayList<String> inputLines, String candidateDelimiter, int expectedFieldCount) {
		// Checks at most the first three lines. An empty list passes, so the first candidate wins.
		int linesToCheck = inputLines.size() <= 3 ? inputLines.size() : 3;

		for (int i = 0; i < linesToCheck; i++) {
			String currentLine = inputLines.get(i);
			String[] lineArray = currentLine.split(candidateDelimiter);

			if (lineArray.length != expectedFieldCount) {
				return false;
			}
		}

		return true;
	}

	// Create the view
	@Override
	public View createView(Context context) {
		// Only a sized drop list asks the base view to wrap its content.
		boolean wrap = displayMode == UltraDropDisplayModeDropList && size > 0;
		super.createView(context, wrap);
		if (displayMode == UltraDropDisplayModeDropList) {
			// The spinner shows StaticAdapter's single text view, and a tap opens the custom
			// dialog instead of the spinner's own popup.
			control = new InterceptSpinner(context);
			control.setPadding(dpi(4), dpi(6), dpi(30), dpi(6));

			text = new AppCompatTextView(context);
			text.setTextColor(Color.BLACK);
			text.setLines(1);
			text.setMaxLines(1);
			TextViewCompat.setTextAppearance(text, android.R.style.TextAppearance_Medium);

			if (size > 0) {
				RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				RelativeLayout layout = new RelativeLayout(view.getContext());
				layout.setGravity(Gravity.RIGHT);
				layout.setBackgroundResource(R.drawable.bordered_edit_text);

				LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				innerParams.leftMargin = dpi(8);
				layout.addView(control, innerParams);
				view.addView(layout, outerParams);
			} else {
				LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				controlParams.leftMargin = dpi(8);
				RelativeLayout.LayoutParams spinnerContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout spinnerContainer = new RelativeLayout(view.getContext());
				spinnerContainer.setGravity(Gravity.RIGHT);
				spinnerContainer.setBackgroundResource(R.drawable.bordered_edit_text);
				// Only the unsized layout pads the displayed text.
				text.setPadding(dpi(4), dpi(2), dpi(4), dpi(2));
				spinnerContainer.addView(control, controlParams);
				view.addView(spinnerContainer, spinnerContainerParams);
			}

		} else if (displayMode == UltraDropDisplayModeSelection) {
			selectionView = new SelectionView(context, this);
			selectionView.setDelegate(this);
			selectionView.setMultipleSelection(multiple);
			view.addView(selectionView);
			// Fills the selection view right away because, unlike the spinner, it lists every item
			// inline.
			updateListViewItems();

		} else {
			Log.e("mds", "Ultradrop: unsupported display mode"); //$NON-NLS-1$
		}
		// Refreshes the shown text. The expand-lock flag is passed as returnValue, so the column
		// points are written only when it is true.
		update(expandLock);

		if (displayMode == UltraDropDisplayModeDropList) {
			StaticAdapter adapter =  (StaticAdapter)control.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		return view;
	}

	private void updateListViewItems() {
		if (selectionView == null)
			return;
		// The list is rebuilt before the selection is derived, because the selection indexes refer
		// to filteredItems.
		prepareItems();
		updateSelectionFromValue();

		String displayStrings[] = new String[filteredItems.size()];

		selectionView.clearSelectedIndexes();

		for (int i = 0; i < filteredItems.size(); i++) {
			displayStrings[i] = filteredItems.get(i).getDisplayString();
		}

		if (multiple) {
			for (int i = 0; i < filteredItems.size(); i++) {
				if (selected[i]) {
					selectionView.setIndexSelected(i, true);
				}
			}
		} else {
			// In single mode selection can be -1 here when nothing matches the value.
			selectionView.setIndexSelected(selection, true);
		}
		selectionView.setItems(displayStrings);
	}

	// Destroy the view
	@Override
	public void destroyView() {
		super.destroyView();
		control = null;
		text = null;
	}

	@Override
	public void setValue(Value value) {
		// Redisplays and pushes column values only when setValueInternal returns true.
		if (setValueInternal(value)) {
			update(true);
		}
	}

	@Override
	public void onDep(Point depForPoint) {
		// Reprocess the items from the loaded datasource
		if (depForPoint == loadFromSharePoint) {
			// The shared source's current text is reparsed into items and the filtered list is
			// rebuilt before the open dialog's adapter is notified.
			loadDynamicDataFromString(loadFromSharePoint.value().toString());
			prepareItems();

			// notify adapter
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		String result = ""; //$NON-NLS-1$
		// When the changed point's value is empty, result stays "". A filter point change then
		// clears this point's value.
		if (!depForPoint.value.isEmpty()) {
			result = update(true);
		}

		if (filters.size() > 0) {
			// After a filter point changes, the value is reset to the outputs that still match
			// filteredItems. For example, value "X" whose item is now filtered out becomes "".
			if (doFiltersContainPointName(depForPoint.name))
				setValue(Value.String(result));
		}

		// Update List View Items
		if (displayMode == UltraDropDisplayModeSelection) {
			updateListViewItems();
			update(true);

			if (selectionView != null) {
				selectionView.resizeToFit();
			}
		}
	}

	@Override
	public void start() {
		super.start();

		if (loadFromSharePoint != null) {
			// Parses the shared source's value at start, because onDep runs only after a later
			// change.
			loadDynamicDataFromString(loadFromSharePoint.value().toString());
		}
	}

	/**
	 * Matches the value against filteredItems and sets the display text. It returns the joined
	 * output strings of the matched items, so parts of the value that match no item are dropped.
	 * When returnValue is true, each column point also receives the matched items' values for its
	 * column.
	 */
	private String update(boolean returnValue) {
		String value = this.value.toString();
		String display = ""; //$NON-NLS-1$
		String outputValue = ""; //$NON-NLS-1$

		boolean hasText = (text != null);

		ArrayList<Item> selected = (returnValue ? new ArrayList<Item>() : null);

		// An empty value skips matching, so the text is cleared and column points receive "".
		if (value.length() > 0) {
			prepareItems();
			if (displayMode == UltraDropDisplayModeSelection && selectionView != null) {
				selectionView.clearSelectedIndexes();
			}

			for (int i = 0; i < filteredItems.size(); i++) {
				Item it = filteredItems.get(i);

				String outputString = it.getDataString();
				if (multiple) {
					// A leading space is added so each part is matched whole. Value "a; b; " with
					// ";" becomes " a; b; ", which contains " a;" and " b;" but not " ab;". The
					// check is case-sensitive.
					if ((" " + value).contains(" " + outputString + sep)) {

						display += it.getDisplayString() + sepSpace;
						outputValue += it.getDataString() + sepSpace;

						if (displayMode == UltraDropDisplayModeSelection && selectionView != null) {
							selectionView.setIndexSelected(i, true);
						}

						if (returnValue) {
							selected.add(it);
						}
					}

				} else {
					// In single mode the first case-insensitive match wins.
					if (value.equalsIgnoreCase(outputString)) {
						display = it.getDisplayString();
						outputValue = it.getDataString();

						if (displayMode == UltraDropDisplayModeSelection && selectionView != null) {
							selectionView.setIndexSelected(i, true);
						}

						if (returnValue) {
							selected.add(it);
						}
						break;
					}
				}
			}
		}

		if (hasText) {
			text.setText(display);
		}

		if (returnValue) {
			// Column i of each matched item is concatenated, with sepSpace after each one in multi
			// mode. A null column point, or a name that finds no point, is skipped.
			for (int i = 0; i < columnPoints.length; ++i) {
				String cp = columnPoints[i];
				if (cp != null) {
					Point point = project.findPoint(cp);
					if (point != null) {
						String s = ""; //$NON-NLS-1$
						for (Item it : selected) {
							s += it.getStringAt(i);
							if (multiple) {
								s += sepSpace;
							}
						}
						point.setValue(Value.String(s));
					}
				}
			}
		}
		return outputValue;
	}

	/**
	 * Fills a template from a row. A column index of 0 or more returns that cell directly.
	 * Otherwise each "<% name %>" is replaced by the matching cell, and an unknown name becomes
	 * "(name: not found)". An unclosed "<%" ends the output at that point. For example, "<% A
	 * %>-<% B %>" with cells x and y gives "x-y".
	 */
	private String format(String[] ss, String format, int col) {
		if (col >= 0) {
			return ss[col];
		} else {
			StringBuilder sb = new StringBuilder();
			for (int start = 0;;) {
				int t = format.indexOf("<%", start); //$NON-NLS-1$
				if (t < start) {
					sb.append(format.substring(start));
					break;

				} else {
					if (start < t) {
						sb.append(format.substring(start, t));
					}
					start = t + 2;
					t = format.indexOf("%>", start); //$NON-NLS-1$
					if (t < start) {
						break;
					} else {
						String columnName = format.substring(start, t).trim();
						t += 2;
						for (int i = 0; i < columnNames.length; ++i) {
							if (columnNames[i].equalsIgnoreCase(columnName)) {
								sb.append(ss[i]);
								columnName = null;
								break;
							}
						}
						if (columnName != null) {
							sb.append("("); //$NON-NLS-1$
							sb.append(columnName);
							sb.append(": not found)"); //$NON-NLS-1$
						}
						start = t;
					}
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Decides whether a dialog row's text is currently chosen. It looks up the item by display
	 * string in filteredItems, or in items when filteredItems is null.
	 */
	private boolean isItemSelected(String itemText) {
		List<Item> array = this.filteredItems;

		if (array == null) {
			array = items;
		}

		if (multiple) {
			int i = 0;
			// The first item with this display string decides the result through its flag at the
			// same position.
			for (Item item : array) {
				if(itemText == item.getDisplayString()) {
					if(selected[i]) {
						return true;
					}
					return false;
				}
				i++;
			}
			return false;
		} else {
			if (selection > 0) {
				if (itemText == array.get(selection).getDisplayString()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Matches the constraint as a trimmed, case-insensitive substring of each item's data string,
	 * not its display string. For example, " Ab " matches "xabz".
	 */
	protected ArrayList<Item> getFilteredResults(CharSequence constraint) {
		ArrayList<Item> result = new ArrayList<Item>();
		for (Item it : filteredItems) {
			String displayString = it.getDataString().trim().toLowerCase();
			String needle = constraint.toString().trim().toLowerCase();
			if (displayString.contains(needle))
				result.add(it);
		}

		return result;
	}

	/**
	 * Rebuilds filteredItems from items and resets selection to none. Callers re-derive the
	 * selection afterwards.
	 */
	protected void prepareItems() {
		filteredItems.clear();

		boolean hasFilters = false;
		boolean arePointsEmpty = true;

		if(filters.size() > 0) {
			hasFilters = true;

			// Check that not all points are empty
			for (UltradropFilter filter : filters) {
				filter.load();
				boolean isPointEmpty = filter.isPointValueEmpty();
                if (arePointsEmpty && isPointEmpty) {
                    continue;
                } else {
                    arePointsEmpty = false;
                }
            }
		}

		String currentValue = value.getString();
		selection = IndexForNoSelection;

		for (Item it : items) {
			if(hasFilters) {
				// With filters but all filter points empty, every item is shown if filterAll is
				// set and none otherwise.
				if (arePointsEmpty) {
					if (!filterAll) {
						continue;
					}
				} else {
                    // A blank item always passes. Other items must satisfy each filter that has a
                    // point value.
                    boolean filterOut = (it.getClass() != BlankItem.class) && !doesItemMatchFilters(it, filters);
                    if (filterOut) {
                        continue;
                    }
                }
			}

			// Distinct mode compares each new item with all kept ones and keeps the first of each
			// display string. The cost grows with the square of the item count.
			if (isDistinct == 1) {
				// Skip items whose display string is already listed
				boolean shouldAddItemToArray = true;

				for (Item anItem : filteredItems) {
					if(anItem.getDisplayString().toString().equals(it.getDisplayString().toString())) {
						shouldAddItemToArray = false;
					}
				}

				if (shouldAddItemToArray) {
					filteredItems.add(it);
				}
			} else {
				filteredItems.add(it);
			}
		}
	}

	/**
	 * Derives the selection from the current value over filteredItems, using the same matching
	 * rules as update.
	 */
	protected void updateSelectionFromValue() {
		String value = value().toString();

		if(multiple) {
			// The flag array is sized to items. filteredItems is built only from items, so it is
			// never longer than this array.
			selected = new boolean[items.size()];
		} else {
			selection = -1;
		}

		int i = 0;
		for (Item it : filteredItems) {
			// In multi mode an empty value leaves every flag false.
			if(!multiple || value.length() > 0) {
				String outputString = it.getDataString();
				if (multiple) {
					selected[i] = (" " + value).contains(" " + outputString + sep);
				} else {
					if (selection < 0) {
						if (value.equalsIgnoreCase(outputString)) {
							selection = i;
						}
					}
				}
			} else {
				selected[i] =  false;
			}
			i++;
		}
	}

	/**
	 * Builds the value from the selection and stores it. In multi mode the output strings of
	 * flagged items are joined in list order with sepSpace, skipping duplicates. In single mode it
	 * uses the selected item's output string, or "" when nothing valid is selected.
	 */
	protected void updateValueFromSelection() {
		String outputValue = ""; //$NON-NLS-1$

		if (multiple) {
			HashSet<String> added = new HashSet<String>();
			for (int i = 0; i < filteredItems.size(); i++) {
				if (selected[i]) {
					Item it = filteredItems.get(i);
					if (!added.contains(it.getDataString())) {
						added.add(it.getDataString());
						outputValue += it.getDataString() + sepSpace;
					}
				}
			}
		} else {
			if (selection >= 0 && selection < filteredItems.size()) {
				Item it = filteredItems.get(selection);
				outputValue = it.getDataString();
			} else if (selection == -1 && insertBlankItem && filteredItems.size() > 0) {
				Item it = filteredItems.get(0);
				if (it != null && it.isBlankItem()) {
					selectionView.setIndexSelected(0, true);
				}
			}
		}

		setValue(outputValue);
	}

	@Override
	public void onSelectionViewDidSelectIndex(SelectionView view, int index) {
		if (multiple) {
			selected[index] = true;
		} else {
			selection = index;
		}
		updateValueFromSelection();
		view.invalidate();
	}

	@Override
	public void onSelectionViewDidDeselectIndex(SelectionView view, int index) {
		if (multiple) {
			selected[index] = false;
		} else if (selection == index) {
			selection = -1;
		}
		updateValueFromSelection();
		view.invalidate();
	}

	/**
	 * Marks the given items in the view and stores their joined distinct output strings. In single
	 * mode only the first match is used.
	 */
	private void updateSelectionViewAndValue(SelectionView selectionView, ArrayList<Item> selected) {
		selectionView.clearSelectedIndexes();
		ArrayList<String> added = new ArrayList<String>();
		String outputValue = ""; //$NON-NLS-1$
		for (int i = 0; i < filteredItems.size(); i++) {
			Item it = filteredItems.get(i);
			if (selected.contains(it)) {
				selectionView.setIndexSelected(i, true);
				if (!added.contains(it.getDataString())) {
					added.add(it.getDataString());
					if (!multiple) {
						outputValue = it.getDataString();
						break;
					}
					outputValue += it.getDataString() + sepSpace;
				}
			}
		}
		setValue(outputValue);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Always shows one row, the shared text view. The spinner therefore displays the current text
	 * and never lists the items itself.
	 */
	private class StaticAdapter extends BaseAdapter
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return text;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * Replaces the spinner's popup with a searchable AlertDialog built on each tap.
	 */
	private class InterceptSpinner extends AppCompatSpinner {
		private ListView dialogList;

		public InterceptSpinner(Context context) {
			super(context);
			setAdapter(new StaticAdapter());
		}

		@Override
		public boolean performClick() {
			// Focus moves to the point even when the project is read-only and no dialog opens.
			focus();

			// Do nothing when read only
			if (project.readOnly) {
				return true;
			}

			// The list and selection are rebuilt first so the dialog's rows and checks match the
			// current value and filters.
			prepareItems();
			updateSelectionFromValue();

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout layout= new LinearLayout(view.getContext());
			LinearLayout headerview = new LinearLayout (view.getContext());
			// The inflated bar supplies the search field and its clear button, looked up by id
			// below.
			LinearLayout sc = (LinearLayout)inflater.inflate(R.layout.session_list_search_bar, null, false);

			LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			matchParentParams.weight = 1;

			TextView title = new TextView(view.getContext());
			title.setText(runCaption);
			title.setTextSize(18);
			title.setTextColor(Color.parseColor("#000000")); //$NON-NLS-1$
			int padding = 6;
			title.setPadding(padding, padding, padding, padding);
			title.setBackgroundColor(Color.parseColor("#F4F4F4")); //$NON-NLS-1$
			headerview.addView(title, matchParentParams);

			final EditText searchbar = (android.widget.EditText) sc.findViewById(R.id.searchBar);
			final Button searchBarClearButton = (Button) sc.findViewById(R.id.searchBarClearButton);
			searchbar.setHint(Language.get("Point.Ultradrop.FilterHintMessage")); //$NON-NLS-1$

			searchbar.setFocusable(true);

			layout.addView (headerview, matchParentParams);
			layout.addView (sc, contentParams);

			layout.setOrientation(LinearLayout.VERTICAL);
			title.setFocusable(true);
			title.requestFocus();

			if (multiple) {
				// Multi-select rows show check boxes and single-select rows show radio marks.
				adapter = new UltraDropArrayAdapter(view.getContext(), android.R.layout.select_dialog_multichoice, value);
			} else {
				adapter = new UltraDropArrayAdapter(view.getContext(), android.R.layout.select_dialog_singlechoice, value);
			}

			// This snapshot of display strings lets a single-select click map the adapter's
			// possibly filtered row back to its filteredItems position.
			allItems.clear();
			for (Item it : filteredItems) {
				allItems.add(it.getDisplayString());
			}

			((UltraDropArrayAdapter) adapter).addListItems(filteredItems);
			// An empty filter shows every row at first.
			adapter.getFilter().filter(""); //$NON-NLS-1$

			final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(runCaption)
					.setAdapter(adapter, null);
			builder.setCustomTitle(layout);

			if  (android.os.Build.VERSION.SDK_INT >= 17) {
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// After dismissal the keyboard is hidden after 100 ms, and focus returns
						// to the point 100 ms after that.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										focus();

									}
								}, 100);
							}
						}, 100);
					}
				});
			}

			// Multi-select uses a positive Done button and single-select a negative one. Both only
			// dismiss, since a single click already closes the dialog.
			if (multiple) {
				builder.setPositiveButton(Language.get("System.Done"), null); //$NON-NLS-1$
			} else {
				builder.setNegativeButton(Language.get("System.Done"), null); //$NON-NLS-1$
			}
			final AlertDialog dialog = builder.create();

			dialogList = dialog.getListView();

		    dialog.getListView().setItemsCanFocus(false);
		    dialog.getListView().setScrollbarFadingEnabled(false);

		    if(multiple){
		    	// The choice mode lets the list itself draw the check state of each row.
		    	dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			} else {
				dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}

			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckedTextView v = (CheckedTextView) view;
					if(multiple) {
						// On older API levels every item whose display string equals the row text
						// has its flag set opposite to the row's checked state.
						if (Build.VERSION.SDK_INT <= 15) {
							int arrayIndex = 0;
							for (Item it : filteredItems) {
								if (v.isChecked()) {
									if (v.getText().equals(it.getDisplayString())) {
										selected[arrayIndex] = false;
										if (selectedChildren.contains(it.getDisplayString())) {
											selectedChildren.remove(it.getDisplayString());
										}
									}
								} else {
									if (v.getText().equals(it.getDisplayString())) {
										selected[arrayIndex] = true;
										if (!selectedChildren.contains(it.getDisplayString())) {
											selectedChildren.add(it.getDisplayString());
										}
									}
								}
								arrayIndex++;
							}
						} else {
							// On newer levels the item whose display string matches the row text
							// has its flag toggled. When several match, the last one is used.
							Item itemClicked = null;

							int arrayIndex = 0;
							List<Item> arrayToUse = (filteredItems == null ? items : filteredItems);
							for (Item it : arrayToUse) {
								if (v.getText() == it.getDisplayString()) {
									arrayIndex = arrayToUse.indexOf(it);
									itemClicked = it;
								}
							}

							itemClicked.getDataString();
							v.isChecked();
							itemClicked.getDisplayString();
							selected[arrayIndex] = !selected[arrayIndex];
							for (Item it : filteredItems) {
								if (v.isChecked()) {
									if (!selectedChildren.contains(it.getDisplayString())) {
										selectedChildren.add(it.getDisplayString());
									}
								} else {
									if (selectedChildren.contains(it.getDisplayString())) {
										selectedChildren.remove(it.getDisplayString());
									}
								}
							}
						}
						// In multi mode the value is rewritten after each click while the dialog
						// stays open.
						updateValueFromSelection();
					} else {
						// The adapter row's text is mapped to a filteredItems position through the
						// allItems snapshot. The value is then set and the dialog closes.
						selection = allItems.indexOf(adapter.getItem(position));
						selectedChildren.clear();
						String input = adapter.getItem(position);
						selectedChildren.add(input);
						updateValueFromSelection();
						dialog.dismiss();
					}
				}
			});


			dialog.show();
			// Clearing these flags lets the search field in the custom title show the keyboard.
			// The window resizes around it.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			if(multiple) {
				// Checks are restored by list position from the flags before any search text
				// filters the rows.
				if(selected.length > 0) {
					for (int i = 0; i < selected.length; i++) {
						if (selected[i]) {
							dialog.getListView().setItemChecked(i, true);
						} else {
							dialog.getListView().setItemChecked(i, false);
						}
					}
				}
			} else {
				Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setVisibility(View.GONE);
				if (selection != -1) {
					dialog.getListView().setItemChecked(selection, true);
				}
			}

			searchbar.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0) {
						searchBarClearButton.setVisibility(View.VISIBLE);
					} else {
						searchBarClearButton.setVisibility(View.GONE);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable editable) {
					String query = editable.toString();
					// Filtering changes the row positions, so after each filter pass the choices
					// are cleared and rows are rechecked by their text through isItemSelected.
					adapter.getFilter().filter(query, new Filter.FilterListener() {
						public void onFilterComplete(int count) {
							dialog.getListView().clearChoices();
							if(multiple) {
								if (selected != null) {
									for (int i = 0; i < count; i++) {
										String itemText = dialog.getListView().getItemAtPosition(i).toString();
										if (isItemSelected(itemText)) {
											dialog.getListView().setItemChecked(i, true);
										}
									}
								}
							} else {
								// Single-select stops at the first row it checks.
								if(selection > 0) {
									for (int i = 0; i < count; i++) {
										String itemText = dialog.getListView().getItemAtPosition(i).toString();
										boolean selected = false;
										if (isItemSelected(itemText)) {
											dialog.getListView().setItemChecked(i, true);
											selected = true;
										}
										if (selected) {
											return;
										}
									}
								}
							}
						}
					});
				}
			});

			searchBarClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Emptying the field runs afterTextChanged with "", which restores the full
					// list.
					searchbar.setText(""); //$NON-NLS-1$
				}
			});

			return true;
		}
	}

	/**
	 * Holds one row of column strings. The data and display strings are computed once through the
	 * owning point's templates and cached. Comparison uses the display string and is
	 * case-sensitive.
	 */
	protected class Item implements Comparable<Item> {
		private String _dataString;
		private String _displayString;

		public String[] _values;
		private UltraDropPoint _ultradrop;

		/**
		 * Used only by BlankItem and leaves _values unset.
		 */
		protected Item() {
		}

		public Item(UltraDropPoint ultradrop, String[] values) {
			_ultradrop = ultradrop;
			_values = values;
		}

		public String[] get_values(){
			return _values;
		}

		public String getStringAt(int index) {
			return _values[index];
		}

		public String getDataString() {
			if (_dataString == null) {
				_dataString = _ultradrop.outputStringFromItem(this);
			}

			return _dataString;
		}

		public String getDisplayString() {
			if (_displayString == null) {
				_displayString = _ultradrop.displayStringFromItem(this);
			}

			return _displayString;
		}

		@Override
		public int compareTo(Item other) {
			return getDisplayString().compareTo(other.getDisplayString());
		}

		/**
		 * Returns null when the index lies beyond this row's cells.
		 */
		public String getObjectAtIndex(int index) {
			return index < _values.length ? _values[index] : null;
		}

		public int count() {
			return _values.length;
		}

		public boolean isBlankItem() {
			return false;
		}
	}

	/**
	 * Represents the empty choice placed first in single-select lists. Its data, display and cell
	 * values are all "".
	 */
	protected class BlankItem extends Item {
		public BlankItem() {
			super();
		}

		@Override
		public String getDataString() {
			return ""; //$NON-NLS-1$
		}

		@Override
		public String getDisplayString() {
			return ""; //$NON-NLS-1$
		}

		@Override
		public String getStringAt(int index) {
			return ""; //$NON-NLS-1$
		}

		@Override
		public boolean isBlankItem() {
			return true;
		}
	}

	public String[] getColNames() {
		return this.columnNames;
	}

	public ArrayList<Item> getItems() {
		return this.items;
	}

	/**
	 * Returns false for an empty filter list. Filters without a point value are skipped, so an
	 * item passes when every filter is skipped.
	 */
	private boolean doesItemMatchFilters(Item item, ArrayList<UltradropFilter> ultradropFilters) {
        if (ultradropFilters.size() > 0) {
            for (UltradropFilter filter : ultradropFilters) {
                filter.load();
                if (filter.pointValue == null)
                    continue;

                if (!doesItemMatchFilter(item, filter))
                    return false;
            }

            return true;
        } else {
            return false;
        }
    }

	/**
	 * Condition 0 needs a case-insensitive equal cell. Condition 1 needs the lowercased cell to
	 * contain the point value, and condition 2 needs it to start with the point value. Any other
	 * condition accepts every item.
	 */
	private boolean doesItemMatchFilter(Item item, UltradropFilter filter) {
        if (filter == null || filter.pointValue == null)
            return true;

        String cellValue = item.getStringAt(filter.columnIndex);

		switch (filter.condition) {
            case 0:
                if (!cellValue.equalsIgnoreCase(filter.pointValue))
                    return false;
                break;
            case 1:
                if (!cellValue.toLowerCase().contains(filter.pointValue))
                    return false;
                break;
            case 2:
                if (!cellValue.toLowerCase().startsWith(filter.pointValue))
                    return false;
                break;
            default:
                break;
        }

        return true;
    }

    private boolean doFiltersContainPointName(String pointName) {
        for (UltradropFilter filter : filters) {
            // Matches names case-insensitively. A filter with a null point name never matches.
            if (pointName.equalsIgnoreCase(filter.pointName))
                return true;
        }

        return false;
    }

	/**
	 * Uses the cached column index when the display format is a single tag.
	 */
	public String displayStringFromItem(Item item) {
		return formatStringFromArray(item, display, displayCache);
	}

	public String outputStringFromItem(Item item) {
		return formatStringFromArray(item, output, outputCache);
	}

	/**
	 * A column index of 0 or more returns that cell, or null if the row is shorter. Otherwise each
	 * "<% name %>" is replaced by its cell, or by "" when the name is unknown or the row lacks the
	 * column. For example, "<% Code %> - <% Name %>" with cells 7 and Seven gives "7 - Seven". An
	 * unclosed "<%" is left as it stands.
	 */
	public String formatStringFromArray(Item item, String format, int col) {
		if (col >= 0) {

			return item.getObjectAtIndex(col);
		} else {

			for (int start = 0;;) {
				int t = format.indexOf("<%", start); //$NON-NLS-1$
				if (t < start) {
					break;

				} else {
					int close = format.indexOf("%>", t); //$NON-NLS-1$
					if (close < t) {
						break;
					} else {
						String columnName = format.substring(t + 2, close).trim();

						String lookup = null;
						for (int i = 0, length = this.columnNames.length; i < length; ++i) {
							if (this.columnNames[i].equalsIgnoreCase(columnName)) {

								if (i < item.count()) {
									lookup = item.getObjectAtIndex(i);
								}

								break;
							}
						}
						if (lookup == null) {
							lookup = ""; //$NON-NLS-1$


						}

						format = format.substring(0, t) + lookup + format.substring(close + 2);
						// The search resumes after the inserted text, so a cell that contains "<%"
						// is not expanded again.
						start = t + lookup.length();
					}
				}
			}
			return format;
		}

	}


	/**
	 * Adds a blank only when the setting is on, the list is single-select and the first item is
	 * not already blank.
	 */
	private boolean shouldBlankItemBeInserted () {
		boolean blankItemAtBeginnning = false;
		if (items.size() > 0) {
			blankItemAtBeginnning = items.get(0).isBlankItem();
		}

		return insertBlankItem && ! multiple && ! blankItemAtBeginnning;
	}



}
