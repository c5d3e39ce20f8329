/*
 * Implements a form point that attaches a file to its value, either built from records shared
 * through a content provider or read from a USB or SD card mount. The fetch button runs
 * reflexConnect, which queries the provider, may ask for a data type, and passes the cursor to
 * getReflexConnectData; picking a record there sets this point's text file and gives the linked
 * point the binary data. The file paths use getFileList, which rebuilds the shared map of matching
 * files before onSearchClickEvent, onBrowseClickEvent or onUpdateMatchingFile read it. During init
 * a point registers with its linked point, so setFileValue on the linked point later cascades to
 * it through onUpdateMatchingFile.
 */
package net.garronor.mds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.android.Application;
import com.quanolix.android.Language;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;

import net.garronor.iomobile.mda.R;
import net.garronor.mds.ReflexConnect.ReflexConnectDataRecord;
import net.garronor.mds.ReflexConnect.ReflexConnectListItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class ReflexConnectPoint extends Point
{
	public static final String CLSID = "86623b23-4d0a-4b1d-b46b-e4f610eb7438";
	
	private String defaultBrowseText = "Browse for a file";
	private String defaultSearchText = "Find the latest file";
	private String defaultFileText = "No file selected";
	
	/**
	 * reference to the form element of this point
	 */
	private TextView control = null;
	
	private Button button = null;
	
	/**
	 * Formats a file's last-modified time for the list label built in getFileList.
	 */
	private DateFormat dateFormat;
	
	private String fileDescriptionDateFormat;
	
	/**
	 * A value above zero makes createView lay the point out inline, with a minimum width taken
	 * from getInlineWidth.
	 */
	private int size;
	/**
	 * Stored without dots, so ".csv" becomes "csv". getFileList lower-cases only the file's side
	 * of the comparison, so this value is matched exactly as configured.
	 */
	private String extension;
	
	private String linkedPointName;

	// List controls and adapters
	private ArrayAdapter<String> recordListViewArrayAdapter;
	/**
	 * Rows for the browse dialog, refilled in descending key order each time the dialog opens.
	 */
	private ArrayList<String[]> fileList;
	Map.Entry<String, Double> entry;
	
	/**
	 * Filled by getFileList. Each key is a file's last-modified millis with four random digits
	 * appended. Each value is {file name, display label, absolute path}.
	 */
	private Map<Long, String[]> map;
	/**
	 * Content provider URI used by every query here. Selections filter on its device, device_name
	 * and filename columns and order by timestamp.
	 */
	private static final String BASE_URL = "content://au.com.imdex.reflexconnect/records";
	protected static final String RECORD_NUMBER = "record_no";
	protected static final String TIMESTAMP = "timestamp";
	protected static final String DEVICE = "device";
	protected static final String FILENAME = "filename";
	protected static final String STRING_DATA = "string_data";
	protected static final String BINARY_DATA = "binary_data";
	protected static final String ID = "id";
	FileDownloadAdapter mAdapter;
	/**
	 * Points whose linked_point names this one, added when they run init. setFileValue notifies
	 * each of them whenever this point's file changes or is cleared.
	 */
	ArrayList<ReflexConnectPoint> dependentFileDownloadPoints = new ArrayList<ReflexConnectPoint>();
	/**
	 * When true, getFileList scans sdcard mount points as well as usb ones. When false it scans
	 * usb only.
	 */
	private boolean readSD = false;
	/**
	 * getFileList sets this once it scans a qualifying mount. The dialogs use it to tell "no
	 * device attached" apart from "no file with the extension".
	 */
	private boolean mountFount = false;
	/**
	 * Device filter from configuration. reflexConnect renames "ACTIII" and "EzyComm" in place, so
	 * later calls see the renamed value.
	 */
	private String dataType = "";
	private String finalFileName = "";
	private String buttonName = "";
	/**
	 * Formatted timestamp of the last record read for the chosen item. It goes to setValue as the
	 * time argument for this point and the linked one.
	 */
	private String dataDate = "";
	/**
	 * Overwritten by every record read and then by the chosen list item. It filters the EzyComm
	 * query and is the base name of the linked point's ".MLR" file.
	 */
	private String surveyFileName = "file";
	
	/**
	 * default constructor
	 * initialize class variable
	 * @param cp
	 */
	public ReflexConnectPoint(CustomPoint cp)
	{
		super(cp);		
		
		this.dateFormat = new SimpleDateFormat("HH:mma MMM d, yyyy");
		this.fileDescriptionDateFormat = "dd MMMM yyyy HH:mm:ss a";
		
		
		// Zero, the default, keeps the point at full width, not inline.
		this.size = cp.getInt("size", 0);
		this.extension = cp.getString("extension", "").replace(".", "");

		this.linkedPointName = cp.getString("linked_point", ""); /* specify the name of linked point that is depending on this point */
		// Label of the fetch button. The clear button's label comes from Language instead.
		this.buttonName = cp.getString("name_of_get_data_button", "Reflex Connect"); 
		dataType = cp.getString("reflex_device", "");
	}
	
	@Override
	public View createView(Context context)
	{
		// The boolean tells the base view whether the point is laid out inline, matching the size
		// check further down.
		super.createView(context, size > 0);

		LinearLayout parent_layout = new LinearLayout(context);
		LinearLayout layout_button = new LinearLayout(context);
		LinearLayout layout_status_value = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Both buttons and the row share this params object, so setting the weight afterwards
		// still applies. Each button gets weight 1 and the two split the row evenly.
		layout_button.setLayoutParams(layoutParams);
		layoutParams.weight = 1;
		
		button = new Button(context);
		button.setText(buttonName);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				reflexConnect(v);
				
			}
		});
		layout_button.addView(button, layoutParams);
		
		// The field is reassigned, so after createView it refers to the clear button, not the
		// fetch button.
		button = new Button(context);
		button.setText(Language.get("Point.ReflexConnect.ButtonClear"));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onClearClickEvent(v);
				
			}
		});
		layout_button.addView(button, layoutParams);

		control = new TextView(context);
		control.setText("");
		control.setLines(1);
		control.setTextColor(Color.BLACK);
		control.setMaxLines(1);
		control.setPadding(2, 5, 2, 5);
		LinearLayout.LayoutParams paramss = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout_status_value.setLayoutParams(paramss);
		layout_status_value.addView(control, paramss);

		/* add layout button and status text into parent layout */
		parent_layout.addView(layout_button);
		parent_layout.addView(layout_status_value);

		paramss = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		paramss.gravity = Gravity.CENTER_VERTICAL;
		paramss.leftMargin = dpi(2);
		// Vertical, so the button row sits above the status text.
		parent_layout.setOrientation(LinearLayout.VERTICAL);
		
		/* inline layout when a size is configured */
		if (this.size > 0)
		{
			parent_layout.setMinimumWidth(this.getInlineWidth(this.size));
			LinearLayout.LayoutParams paramss1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramss1.leftMargin = dpi(8);
			this.view.addView(parent_layout, paramss1);
		}
		else
		{
			this.view.addView(parent_layout);
		}

		// Shows the current value on the label when the view is rebuilt.
		this.update("");
		return view;
	}
	
	@Override
	public void destroyView()
	{
		super.destroyView();
		// Dropping the reference makes update, setFileValue and onUpdateMatchingFile skip label
		// changes while no view exists.
		control = null;
	}
	
	@Override
	public void init()
	{	
		super.init();
		this.update("");
		
		// Registers this point with its linked point only when that point is a ReflexConnectPoint.
		// That lets the linked point's file changes reach this one through onUpdateMatchingFile.
		if (!this.linkedPointName.equals(""))
		{
			Point p = this.project.findPoint(this.linkedPointName);
			if (p instanceof ReflexConnectPoint)
			{
				((ReflexConnectPoint)p).addLinkedPointDep(this);
			}
		}
	}
	
	private void addLinkedPointDep(ReflexConnectPoint dep)
	{
		dependentFileDownloadPoints.add(dep);
	}
	
	@Override
	public void start()
	{
		super.start();
		this.update("");
	}
	
	@Override
	public void hide()
	{
		super.hide();
	}
	
	/**
	 * The label is refreshed only when setValueInternal returns true. The time string is accepted,
	 * but update does not add it to the label.
	 */
	public void setValue(Value value, String time)
	{	
		if (this.setValueInternal(value))
			this.update(time);	
	}
	
	@Override
	public void onDep(Point p)
	{	
		super.onDep(p);
	}
	
	/**
	 * update the display of this point 
	 * @param time is the string that contains time data
	 */
	private void update(String time)
	{	
		// Does nothing before createView or after destroyView.
		if (control == null)
			return;

		// An empty value leaves the previous label text in place. Clearing the label is done by
		// setFileValue and onUpdateMatchingFile.
		if(this.value != null && this.value.toString().length() > 0){
			String s = String.valueOf(this.value);
			if (!time.equals(""))
			{
				String timeSuffix = " ("+time+")";
			}
			this.control.setText("File Attached: " + s);
		}
	}
	
	public void onSearchClickEvent(View v)
	{		
		// Rescans the mounts first, so map and mountFount reflect the current state.
		getFileList();

		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

		/* check if there is no usb device attached to the tablet */
		if(this.map == null || this.map.size() == 0)
		{
			if(!mountFount){
				builder.setTitle(Language.get("Point.FileDownload.ErrorNoDeviceAttachedTitle"));
				builder.setNegativeButton(Language.get("System.Close"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog errorDialog = builder.create();
				errorDialog.show();
			} else {
				// If After Searching USB file is still not found
				builder.setTitle(Language.getWithFormat("Point.FileDownload.ErrorNoFileFoundWithExtensionTitle", extension.toUpperCase()));

				builder.setNegativeButton(Language.get("System.Close"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				AlertDialog errorDialog = builder.create();
				errorDialog.show();
			}
		}
			
		// After getFileList the map is never null, so this block runs even after an error dialog.
		// With an empty map the loop finds nothing and no value is set.
		if (this.map != null || this.map.size() > 0)
		{
			/* sort list descending */
			ValueComparator bvc =  new ValueComparator(map);
			TreeMap<Long, String[]> sortedMap = new TreeMap<Long, String[]>(bvc);
			
			sortedMap.clear();
			sortedMap.putAll(map);
			
			Map.Entry<Long, String[]> tempEntry = null;
			for (Map.Entry<Long, String[]> singleEntry : sortedMap.entrySet())
			{
				String singleEntryKeyStringWithTime = String.valueOf(singleEntry.getKey());
				// Drops the four random digits to get back the timestamp. For example, key
				// 15000000000004821 gives "1500000000000".
				String singleEntryKeyString = singleEntryKeyStringWithTime.substring(0, singleEntryKeyStringWithTime.length() - 4);
				
				
				String tempEntryKeyStringWithTime  = "";
				String tempEntryKeyString  = "";
				
				if (tempEntry != null)
				{
					tempEntryKeyStringWithTime = String.valueOf(tempEntry.getKey());
					tempEntryKeyString = tempEntryKeyStringWithTime.substring(0, tempEntryKeyStringWithTime.length() - 4);
				}
				
				// Only a strictly later timestamp replaces the kept entry. Since the entries
				// arrive newest first, the first entry is kept, and a tie goes to the larger
				// random suffix.
				if (tempEntry == null || Long.valueOf(singleEntryKeyString) > Long.valueOf(tempEntryKeyString))
				{
					tempEntry = singleEntry;
				}
			}
			
			if (tempEntry != null)
			{
				String[] fileDescription = tempEntry.getValue();
				// Index 2 holds the absolute path, which setFileValue needs.
				setFileValue(fileDescription[2]);
			}
		}
	}
	
	public void onBrowseClickEvent(View v)
	{
		getFileList();
		
		ListView lv = new ListView(v.getContext());
		final Dialog progress = new Dialog(v.getContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		
		/* check if there is no usb device attached to the tablet */
		if(!mountFount)
		{
			builder.setTitle(Language.get("Point.FileDownload.ErrorNoDeviceAttachedTitle"));
			builder.setNegativeButton(Language.get("System.Close"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog errorDialog = builder.create();
			errorDialog.show();
		}
		else
		{
			if(this.map == null || this.map.size() == 0)
			{
				builder.setTitle(Language.getWithFormat("Point.FileDownload.ErrorNoFileFoundWithExtensionTitle", extension.toUpperCase()));
				builder.setNegativeButton(Language.get("System.Close"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog errorDialog = builder.create();
				errorDialog.show();
			}
			else
			{
				if (this.map != null && this.map.size() > 0)
				{
					progress.setTitle(Language.get("Point.FileDownload.AlertSelectFileTitle"));
				}
				
				progress.setContentView(lv);

				// Descending by key, so the newest files are listed first.
				ValueComparator bvc =  new ValueComparator(map);
				TreeMap<Long, String[]> sortedMap = new TreeMap<Long, String[]>(bvc);
				sortedMap.putAll(map);

				// clear the list if it has a previous entry
				if(fileList != null && fileList.size() > 0)
					fileList.clear();
				else
					fileList = new ArrayList<String[]>();

				for (Iterator<Map.Entry<Long, String[]>> it = sortedMap.entrySet().iterator(); it.hasNext();)
				{ //iterate by keys in descending order
					Map.Entry<Long, String[]> set = it.next();
					fileList.add(set.getValue());
					// Removes the entry only from the sorted copy, not from map.
					it.remove();
				}

				mAdapter = new FileDownloadAdapter(v.getContext(), R.layout.file_download_point_listview, fileList);
				
				lv.setAdapter(mAdapter);
				
				progress.setCancelable(true);
				progress.show();
			}
		}
		
		/* listener after the item is selected */
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				/* set the filename to the edit box */
				TextView tv;
				// setFileValue expects a complete path, so the row's filePath text must hold one.
				tv = (TextView) view.findViewById(R.id.filePath);
				String filename = tv.getText().toString();
				setFileValue(filename);
				progress.cancel();
			}
		});
	}
	
	public void onClearClickEvent(View v)
	{	
		// Clears the value. setFileValue("") then empties the label and makes every dependent
		// point clear itself.
		this.setValue("");
		setFileValue("");

		/* for searching matched file clearing event */
		if (!linkedPointName.equals(""))
		{
			// linked_point must name an existing ReflexConnectPoint here, because the cast and the
			// calls are unchecked.
			ReflexConnectPoint p = (ReflexConnectPoint)this.project.findPoint(this.linkedPointName);
			p.setValue("");
			p.setFileValue("");
		}
	}

	public void reflexConnect(View v)
	{
		// Reset array adapter
		recordListViewArrayAdapter = new ArrayAdapter<String>(v.getContext(), R.layout.reflex_connect_item);

		// Create ListView w/ adapter
		ListView lv = new ListView(v.getContext());
		lv.setAdapter(recordListViewArrayAdapter);
	
		Uri allpeople = Uri.parse(BASE_URL);
		final Cursor c;

		// Maps configured device names to the spellings used in the provider's device column.
		if(dataType.equals("ACTIII")){
			dataType = "ActIII";
		} else if (dataType.equals("EzyComm")){
			dataType = "EzCom";
		}

		if(dataType.length() > 0){
			// With a device configured, only that device's rows are returned, oldest timestamp
			// first.
			c = v.getContext().getContentResolver().query(allpeople, null,	"device=?", new String[]{dataType}, TIMESTAMP); /* search for specific shared mobile data record */
		} else {
			c = v.getContext().getContentResolver().query(allpeople, null, null, null, TIMESTAMP); /* search for ALL shared mobile data record */
		}

		if (c == null || c.getCount() == 0) /* If no records are found, the key will yield no values */
		{

			Dialog progress = new Dialog(v.getContext());
			
			progress.setTitle(Language.get("Point.ReflexConnect.ErrorNoSharedDataTitle"));
			progress.show();
		}
		else
		{
			// get the different types of data
			final List<String> dataTypes = new ArrayList<String>();
			// Collects the distinct values of column index 5. This reads the cursor to its end,
			// which is why getReflexConnectData rewinds it before reusing it.
			while (c.moveToNext())
			{
				if(!dataTypes.contains(c.getString(5))){
					dataTypes.add(c.getString(5));
				}
			}
			// done getting dataTypes
			final Context context = v.getContext();
			// With several distinct values the user picks one, and getReflexConnectData queries
			// again for that value. With one value the configured dataType is used, and if that is
			// empty the cursor is reused.
			if(dataTypes.size() > 1){ // if the have more then one option, alert dialog to choose datatype

				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	        	builder.setTitle(Language.get("Point.ReflexConnect.SelectDataTypeTitle"));
	        	builder.setItems(dataTypes.toArray(new CharSequence[dataTypes.size()]), new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int which) {
	        	    	// The 'which' argument contains the index position
	        	    	// of the selected item
	        	    	String dataType = dataTypes.get(which);
	        	    	getReflexConnectData(context, c, dataType);
	        	    }
	        	});
	        	AlertDialog alert = builder.create();
	        	alert.show();
			} else { // if no datatype options found, then go ahead and just use the default one
				getReflexConnectData(context, c, dataType);
			}
		}
	}

	private void getReflexConnectData(Context context, Cursor c, String dt){
		// Keyed by each record's identifier, so records with the same identifier collapse into one
		// list entry, and the last one read wins.
		final Map<String, String> records = new HashMap<String, String>();
		Log.d("DEBUG::getReflexConnectData::dataType", dt);
		final Cursor cursor;
		// For a chosen type the provider is queried again. Otherwise the cursor passed in is
		// reused, rewound first because reflexConnect has already read it to the end.
		if(dt.length() > 0){

			Uri allpeople = Uri.parse(BASE_URL);
			cursor = context.getContentResolver().query(allpeople, null, "device=?", new String[]{dt}, TIMESTAMP);
		} else {
			cursor = c;
			cursor.moveToPosition(-1);
		}
		if (cursor.getCount() == 0) /* If no records are found, the key will yield no values */
		{
			Dialog progress = new Dialog(context);
			progress.setTitle(Language.get("Point.ReflexConnect.ErrorNoSharedDataTitle"));
			progress.show();
		}
		else
		{
			Log.d("DEBUG::getReflexConnectData::CRECORDS", String.valueOf(cursor.getCount()));
			while (cursor.moveToNext())
			{
				ReflexConnectDataRecord av = new ReflexConnectDataRecord(cursor);
				// Each record read overwrites this field. The value that matters is set later from
				// the chosen list item.
				surveyFileName = av.fileName;
				records.put(av.GetEntryRecordIdentifier(), av.GetEntryRecordString());
			}

			Log.d("RECORDS", String.valueOf(records.size()));

			ArrayList<String> al = new ArrayList<String>();
			// HashMap iteration order is unspecified, so the dialog entries are not in timestamp
			// order. Removing each entry empties records.
			for (@SuppressWarnings("rawtypes") Iterator it = records.entrySet().iterator(); it.hasNext();) {
				@SuppressWarnings("rawtypes")
				Map.Entry me = (Map.Entry) it.next();
				al.add(me.getValue().toString());
				it.remove();
			}

			final CharSequence[] cs = al.toArray(new CharSequence[al.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Language.get("Point.ReflexConnect.SelectDataListViewTitle"));

			builder.setItems(cs, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Uri allpeople = Uri.parse(BASE_URL);
					String s = cs[which].toString();
					// Parses the chosen label back into its survey name and device, which choose
					// the second query.
					ReflexConnectListItem rci = new ReflexConnectListItem(s);
					surveyFileName = rci.surveyName;

					final Cursor dataCursor;
					// EzyComm items are fetched by file name equal to the survey name. Other items
					// are fetched by device name.
					if(rci.IsEzyComm()){
						dataCursor = Application.instance().getContentResolver().query(allpeople, null, FILENAME + "=?", new String[]{surveyFileName}, TIMESTAMP);
					} else {
						dataCursor = Application.instance().getContentResolver().query(allpeople, null, "device_name=?", new String[]{rci.device}, TIMESTAMP); /* search for records of the selected device */
					}

					StringBuilder sb = new StringBuilder();

					byte[] binderysmmary = null;

					// Joins the string data of every matching row, separated by a blank line. The
					// binary data and date come from the last row, oldest first, so that is the
					// newest. With no rows the binary is null and dataDate keeps its previous
					// value.
					while(dataCursor.moveToNext()){
							ReflexConnectDataRecord av = new ReflexConnectDataRecord(dataCursor);
							sb.append(av.stringData).append("\n\n");
						binderysmmary = av.binaryData;
						dataDate = av.GetFormattedTimeStamp();
					}

					// Encoded with the platform default charset.
					byte[] bytes = sb.toString().getBytes();
					String fileName = rci.GetOutputFileName();
					finalFileName = fileName;
					setValue(Value.File(fileName, bytes), dataDate);

					if (!linkedPointName.equals(""))
					{
						ReflexConnectPoint p = (ReflexConnectPoint)project.findPoint(linkedPointName);
						// The linked point gets the binary data as a file named after the survey
						// with the ".MLR" extension, carrying the same date.
						p.setValue(Value.File(surveyFileName + ".MLR", binderysmmary), dataDate);
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void setFileDate(String date)
	{
		this.dataDate = date;
	}

	private void getFileList()
	{
		// Reuses the existing map when it has entries. Otherwise it starts a fresh one, so map is
		// non-null after every call.
		if (map != null && map.size() > 0)
		{
			map.clear();
		}
		else
		{
			map = new HashMap<Long, String[]>();
		}
		
		try
		{
			// Each line of /proc/mounts is space separated, with the mount point in field 1.
			File f = new File("/proc/mounts");
			
			if(f.exists()){
				Scanner sc = new Scanner(f);
				while(sc.hasNext()){
					String s = sc.nextLine();
					String[] sarray = s.split(" ");
					/* only for usb and sdcard */
					if(sarray[1].toLowerCase().contains("usb") || sarray[1].toLowerCase().contains("sdcard")){
						/* if external sd card available then only check for usb else check for external sd card */
						String sdcard = s.split(" ")[1]; /* sdcard directory - and selectively from sd card */
						// When readSD is false, only mount points containing "usb" pass. When
						// readSD is true, any usb or sdcard mount passes.
						if ( (sdcard.toLowerCase().contains("usb") || readSD)
								&& (readSD || !sdcard.toLowerCase().contains("sdcard") || sdcard.toLowerCase().contains("usb")) && sdcard != null){
							mountFount = true;
							// Lists every file under the mount, recursively.
							Iterator<File> files = FileUtils.listFiles(new File(sdcard), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE).iterator();
							while (files.hasNext())
							{
								File file = files.next();
								if (file.isFile())
								{
									/* get file extension */
									String fileExtension = "";
									int i = file.getName().lastIndexOf('.');
									// Requiring i > 0 means a name like ".csv" has no extension
									// and is skipped.
									if (i > 0)
									{
										fileExtension = file.getName().substring(i+1);
									}
									if (fileExtension.toLowerCase().equals(extension))
									{
										/* Create a date object from the time long */
										Date date = new Date();
										date.setTime(file.lastModified());
										/* format date to desired format */
										String sdvalue   = file.getName().substring(0, file.getName().length() - 4)+" ("+dateFormat.format(date) +")";
											
										/* init values for sorting descending */
										long r = (long) (1000 + (8000 * (new Random().nextDouble()))); /*generates random integer between 1000 and 9000 */
										
										
										String []descriptionArray = {file.getName(), sdvalue, file.getAbsolutePath()};
										
										// For example, lastModified 1500000000000 and r 4821 give
										// 15000000000004821, well within the range of a long.
										String fileTimeStampKeyString = String.valueOf(file.lastModified()) + String.valueOf(r);
										
										map.put(Long.valueOf(fileTimeStampKeyString), descriptionArray);
										
									}
								}
						     }
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * only for buttons in file download point
	 * @param filename : should be complete path of the file
	 */
	public void setFileValue(String filename)
	{
		// An empty name clears the value and the label. Each dependent then gets an empty path,
		// finds no match and clears itself too.
		if (filename.length() == 0)
		{
			Value value = this.value;
			this.setValue(Value.Empty());	
			for (ReflexConnectPoint cp : this.dependentFileDownloadPoints)
			{
				cp.onUpdateMatchingFile("", this.extension);
			}
			if (control != null)
				control.setText("");
		}
		else
		{
			File file = new File(filename);
			Date date = new Date();
			date.setTime(file.lastModified());
			
			byte[] bytes = null;
			
			ByteArrayOutputStream ous = new ByteArrayOutputStream();;
			InputStream ios = null;
			
			try
			{ try {
				// Reads the whole file into memory. Errors while closing the streams are ignored.
				ios = new FileInputStream(file);
				bytes = IOUtils.toByteArray(ios);}
				 finally {  
				      try {  
				           if (ous != null)  
				                ous.close();  
				      } catch (IOException e) {  
				      }  
				   
				      try {  
				           if (ios != null)  
				                ios.close();  
				      } catch (IOException e) {  
				      }  
				}  
			}
			catch (FileNotFoundException e)
			{
			   e.printStackTrace();
			}
			catch (IOException e)
			{
			    e.printStackTrace();
			}		
			
			File value = new File(filename);
			
			// Only a successful read changes anything. On a read failure the value, the label and
			// the dependents stay as they were.
			if(bytes != null && value != null) {
				this.setValue(Value.File(value.getName(), bytes));
				// set the label
				String s = String.valueOf(this.value);
				if (this.value.getString() != null && !this.value.getString().equals(""))
				{
					String valueSuffix = " ("+this.value.getString()+")";
				}
				
				if (control != null)
					control.setText(Language.getWithFormat("Point.FileDownload.FileAttached", s));
				
				for (ReflexConnectPoint cp : this.dependentFileDownloadPoints)
				{
					// Passes this point's path and extension so each dependent can work out the
					// path of its own matching file.
					cp.onUpdateMatchingFile(value.getAbsolutePath(), this.extension);
				}
			}
		}
	}
	
	/**
	 * Orders keys descending and never returns 0. The TreeMap therefore treats no two keys as
	 * equal, so it works for putAll and iteration but cannot find keys by lookup.
	 */
	class ValueComparator implements Comparator<Long>
	{
		  Map<Long, String[]> base;
		  public ValueComparator(Map<Long, String[]> base) {
		      this.base = base;
		  }
		
		  // Note: this comparator imposes orderings that are inconsistent with equals.    
		  public int compare(Long a, Long b) {
			  if (a >= b)
			  {
				  return -1;
			  }
			  else
			  {
				  return 1;
			  } 
		  }
    }
	
	private void onUpdateMatchingFile(String currentDependentExtensionFileLostString, String currentDependentExtension)
	{
		// Rescans, so the match is checked against the files present right now.
		getFileList();

		/* swap the source point's extension for this point's to get the path of the matching file */
		String matchingFilePath = currentDependentExtensionFileLostString.toLowerCase().replace(currentDependentExtension, extension);
		
		File matchFile = null;
		for (Map.Entry<Long, String[]> singleEntry : map.entrySet())
		{
			String[] fileDescriptionArray = singleEntry.getValue();
			// The match ignores case. If several files match, the last one iterated wins.
			if (fileDescriptionArray[2].equalsIgnoreCase(matchingFilePath))
			{
				matchFile = new File(fileDescriptionArray[2]);
			}
		}
		
		// A missing or empty matching file clears this point, and that clearing cascades to its
		// own dependents.
		if (matchFile != null && matchFile.length() > 0)
		{
			setFileValue(matchFile.getAbsolutePath());
		}
		else
		{
			this.setFileValue("");
			if (control != null)
				control.setText("");
		}
	}
	
}
