/*
 * Form point that attaches a file of one configured extension found on USB storage and stores the
 * file's bytes as the point's value. getFileList reads /proc/mounts, walks each qualifying mount
 * point recursively and fills a map keyed by modification time plus random digits. Browse shows
 * those files newest first in a dialog, Select takes the newest one automatically, and Clear
 * empties the value. Every choice goes through setFileValue, which loads the bytes, updates the
 * label and passes the path to points that registered as dependents during init. Each dependent
 * rescans and attaches the file with the same path but its own extension, or clears itself if
 * there is none. The label exists only after createView, so update and setFileValue skip label
 * work while it is null.
 */
package net.garronor.mds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlaria.client.ContentLicensing;
import com.quanolix.android.Language;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.garronor.iomobile.mda.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FileDownloadPoint extends Point { 
	
	public static final String CLSID = "afb2001e-b034-4099-ab38-5f8f21c745a4";	
	public static final String CustomPointClassName = "File Download";
		
	Map.Entry<String, Double> entry;
	
	/**
	 * Rows for the Browse dialog, rebuilt on each browse from the sorted scan; each row is {file
	 * name, display name with time, absolute path}.
	 */
	private ArrayList<String[]> fileList;
	FileDownloadAdapter mAdapter;
    /**
     * Scan results keyed by modification time in milliseconds with four random digits appended, so
     * files sharing a timestamp keep separate entries; cleared and refilled by every getFileList
     * call.
     */
    private Map<Long,String[]> map;
    
    private String defaultBrowseText 	= Language.get("Point.FileDownload.ButtonBrowse");
    private String defaultSearchText 	= Language.get("Point.FileDownload.ButtonSelect");
    private String defaultFileText 		= Language.get("Point.FileDownload.NoFileAttached");
    
    private String extension;
    private String linkedPointName;
    private int size;
    
	//native components
	private TextView control = null;	
	private Button button = null;
	private DateFormat dateFormat = new SimpleDateFormat("HH:mma MMM d, yyyy");
			
	/**
	 * Points whose linked_point names this point; setFileValue pushes every selection or clear to
	 * them.
	 */
	ArrayList<FileDownloadPoint> dependentFileDownloadPoints = new ArrayList<FileDownloadPoint>();
	
	/**
	 * Never set to true in the shown code, so the scan accepts only mount points whose path
	 * contains "usb".
	 */
	private boolean readSD 		= false;
	/**
	 * Set once a qualifying mount point is scanned and never reset, so after the first successful
	 * scan, later empty scans report a missing file rather than a missing device.
	 */
	private boolean mountFount 	= false;
		
	public FileDownloadPoint(CustomPoint cp) throws Exception {
		super(cp);

		// Runs before any configuration is read, so an unlicensed point fails construction with an
		// exception.
		ContentLicensing.ensureLicensedCustomPoint(project, CLSID, CustomPointClassName);
		
		size 			= cp.getInt("size", 0);
		// Dots are stripped so "csv" and ".csv" both match the text after a file's last dot. Only
		// the file side is lowercased when comparing, so the configured value must be lowercase to
		// match anything.
		extension 		= cp.getString("extension", "").replace(".", "");
		linkedPointName 		= cp.getString("linked_point", "");
	}

	@Override
	public View createView(Context c) {

		super.createView(c, (size > 0));
			
		LinearLayout main 			= new LinearLayout(c);
		LinearLayout buttonbar 		= new LinearLayout(c);
		LinearLayout textbar 		= new LinearLayout(c);
		
		button = new Button(c);
		button.setText(defaultBrowseText);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBrowseClickEvent(v);
			}
		});
		
		LinearLayout.LayoutParams lp;		
				
		// The three buttons share this params object with weight 1, giving them equal shares of
		// the button bar.
		lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonbar.setLayoutParams(lp);
		lp.weight = 1;
		buttonbar.addView(button,lp);
		
		// Select
		button = new Button(c);
		button.setText(defaultSearchText);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchClickEvent(v);
			}
		});
		buttonbar.addView(button,lp);
		
		// Clear
		button = new Button(c); 
		button.setText(Language.get("Point.FileDownload.ButtonClear"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClearClickEvent(v);
			}
		});
		buttonbar.addView(button,lp);
				
		control = new TextView(c);
		control.setText(defaultFileText);
		control.setLines(1);
		control.setTextColor(Color.BLACK);
		control.setMaxLines(1);
		int p = 5;
		control.setPadding(2, p, 2, p);
		lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		textbar.setLayoutParams(lp);
		textbar.addView(control,lp);
		
		main.addView(buttonbar);

		main.addView(textbar);
		
		lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = dpi(2);
		main.setOrientation(LinearLayout.VERTICAL);

		// A positive size places the panel inline with a minimum width derived from size and an
		// 8dp left margin; otherwise it is added with default layout.
		if (size > 0) {
			main.setMinimumWidth(getInlineWidth(size));
			p = dpi(8);
			lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = p;
			this.view.addView(main, lp);
		} else {
			this.view.addView(main);
		}
		
		// Shows an already-held value as soon as the label exists.
		update();
		
		return this.view;
	}
	
	@Override
	public void destroyView() {
		super.destroyView();
		control = null;
	}

	@Override
	public void init() {
		super.init();

		update();
		
		// Registers this point with its linked point so that files chosen there are mirrored here.
		// If the name does not resolve to a FileDownloadPoint, nothing is registered.
		if (!linkedPointName.equals("")){
			Point lp = project.findPoint(linkedPointName);
			if (lp instanceof FileDownloadPoint){
				((FileDownloadPoint)lp).addLinkedPointDep(FileDownloadPoint.this);
			}
		}
		
	}
	
	private void addLinkedPointDep(FileDownloadPoint fdp){
		dependentFileDownloadPoints.add(fdp);
	}
	
	@Override
	public void start() {
		super.start();
		update();
	}
		
	@Override
	public void hide() {
		super.hide();
	}

	@Override
	public void setValue(Value v) {
		// The label is refreshed only when setValueInternal reports that it accepted the value.
		if (this.setValueInternal(v)){
			update();
		}
	}

	@Override
	public void onDep(Point p) {
		super.onDep(p);
	}
	
	private void update(){
		
		if (control == null)
			return;
		
		// An empty or null value leaves the label unchanged; clearing is shown by setFileValue,
		// which resets the text itself.
		if(value != null && value.toString().length() > 0){
			String hint = Language.getWithFormat("Point.FileDownload.AttachLatestSurvey", value.getFileName());
			Log.i("Value", ":" + value);
			control.setText(hint);		
		}
	}
	
	/*
	 * Automatically select the most recently modified matching file
	 */
	public void onSearchClickEvent(View v){
		
		getFileList();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
		
		// empty file directory
		if (map == null || map.size() == 0){
			
			// Without a scanned mount point the user is told no device is attached; otherwise no
			// file with the extension was found.
			if (!mountFount){
				dialog.setTitle(Language.get("Point.FileDownload.ErrorNoDeviceAttachedTitle"));
				dialog.setNegativeButton(Language.get("System.Close"), new DialogInterface.OnClickListener() {		                
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = dialog.create();
				alert.show();
			}
			else{
				dialog.setTitle(Language.getWithFormat("Point.FileDownload.ErrorNoFileFoundWithExtensionTitle",extension.toUpperCase()));
				dialog.setNegativeButton(Language.get("System.Close"), new DialogInterface.OnClickListener() {		                
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = dialog.create();
				alert.show();		
			}
		}
		
			
		// With an empty map this block still runs, but the loop finds nothing and no value is set.
		if (map != null || map.size() > 0){
		    ValueComparator bvc = new ValueComparator(map);
		    
		    // The comparator sorts keys in descending order, so iteration starts with the newest
		    // file.
		    TreeMap<Long,String[]> sorted_map = new TreeMap<Long,String[]>(bvc);
		    sorted_map.clear();
		    sorted_map.putAll(map);
		    
		    Map.Entry<Long,String[]> max = null;
		    
		    // Get file with max date
		    for (Map.Entry<Long,String[]> entry : sorted_map.entrySet()) {
		        
		    	String sKey = String.valueOf(entry.getKey());	        
		        // Drops the four random digits to recover the modification time; for example, key
		        // 12345671000 gives 1234567.
		        String key = sKey.substring(0, sKey.length() - 4);

		        String mKey = "";
		        
		        if (max != null){
		        	String mSKey = String.valueOf(max.getKey());	        
		        	mKey = mSKey.substring(0, mSKey.length() - 4);
		        }
		        
		        // Because the order is newest first, any later entry with an equal or older time
		        // is skipped, so the first entry wins, including ties.
		        if(max != null && Long.valueOf(key) <= Long.valueOf(mKey))
		            continue;

		        max = entry;
		    }
		    
		    if (max != null)
		    	setFileValue((max.getValue())[2]);
		      
		}
		
	}
	
	/**
	 * 
	 * @param v
	 * Set Value to Selected File from List
	 */
	public void onBrowseClickEvent(View v){

		getFileList();
		
		// Show options from listview
		ListView modeList = new ListView(v.getContext());
		final Dialog dialog = new Dialog(v.getContext());
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
		
		// No external device found
		if (!mountFount){
			alertDialog.setTitle(Language.get("Point.FileDownload.ErrorNoDeviceAttachedTitle"));
			alertDialog.setNegativeButton(Language.get("System.Close"), new DialogInterface.OnClickListener() {		                
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = alertDialog.create();
			alert.show();
		}

		// empty file directory
		else if (map == null || map.size() == 0){
			
			alertDialog.setTitle(Language.getWithFormat("Point.FileDownload.ErrorNoFileFoundWithExtensionTitle",extension.toUpperCase()));
			alertDialog.setNegativeButton(Language.get("System.Close"), new DialogInterface.OnClickListener() {		                
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = alertDialog.create();
			alert.show();		
		}

		else {
			if (map != null && map.size() > 0)
				dialog.setTitle(Language.get("Point.FileDownload.AlertSelectFileTitle"));
			dialog.setContentView(modeList);	
			
		    ValueComparator bvc = new ValueComparator(map);
		    
		    TreeMap<Long,String[]> sorted_map = new TreeMap<Long,String[]>(bvc);
		    sorted_map.putAll(map);
		    
		    // The row list is reused across browses; it is cleared in place or created on first
		    // use.
		    if (fileList != null && fileList.size() > 0)
		    	fileList.clear();
		    else
		    	fileList = new ArrayList<String[]>();
		    
			// Copies rows newest first and removes each entry through the iterator, leaving the
			// temporary sorted map empty.
			for (Iterator<Entry<Long, String[]>> i = sorted_map.entrySet().iterator(); i.hasNext();) {
		        Map.Entry<Long, String[]> entry = i.next();
		        
		        fileList.add(entry.getValue());
				
		        i.remove();
		      
		    }

			mAdapter =  new FileDownloadAdapter(
					v.getContext(),
					R.layout.file_download_point_listview,
					fileList
							);
			
			modeList.setAdapter(mAdapter);
			
			dialog.setCancelable(true);
			dialog.show();
		}	
		
		
		modeList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
								
				// Takes the path from the row's filePath view, so the adapter layout must put the
				// absolute path there.
				TextView tvFilePath = (TextView)view.findViewById(R.id.filePath);
				String fPath = tvFilePath.getText().toString();
								
				setFileValue(fPath);		
				
				dialog.cancel();
				
			}
		});
		
	}
	
	public void onClearClickEvent(View v){
		setFileValue("");
	}

	/**
	 * Any exception, including a mounts line with fewer than two space-separated fields, is caught
	 * at the end. This stops the scan and keeps the entries gathered so far.
	 */
	private void getFileList(){
		// A new map is created only when the old one is null or empty; otherwise it is cleared in
		// place.
		if (map != null && map.size() > 0){
			map.clear();
		}
		else{
			map = new HashMap<Long,String[]>();
		}
		
        try 
        { 
        	File file = new File("/proc/mounts");
        		        
        	if (file.exists()){
	        	
	            java.util.Scanner s = new java.util.Scanner(file);
	            while (s.hasNext()) 
	            {
	            	String str = s.nextLine();
	                System.out.println(":: " + str);
	                
	                String[] a = str.split(" ");
	                // In /proc/mounts the second space-separated field is the mount point.
	                if (a[1].toLowerCase().contains("usb") || a[1].toLowerCase().contains("sdcard")){
	                	
	                	String[] c = str.split(" ");
	                	String mntOption_drive = c[1];
		                // The first test accepts "usb" paths, and "sdcard" paths too when readSD
		                // is true. The second test rejects paths that contain "sdcard" but not
		                // "usb" when readSD is false.
		                if( 
		                		( mntOption_drive.toLowerCase().contains("usb") || readSD )
		                		&& !(!readSD && mntOption_drive.toLowerCase().contains("sdcard")
		                				&& !mntOption_drive.toLowerCase().contains("usb"))
		                		&& mntOption_drive != null){
		                	
		                	mountFount = true;
		                	// TrueFileFilter for both files and directories makes listFiles
		                	// descend into every subdirectory.
		                	for(File f : FileUtils.listFiles(new File(mntOption_drive), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)){
		    					
		                        if (f.isFile()){
		                        	String fileExtension = "";
		                        	
		    						int i = f.getName().lastIndexOf('.');
		    						// A name whose only dot is its first character, or that has no
		    						// dot, gets an empty extension and matches only an empty
		    						// configured extension.
		    						if (i > 0) {
		    						     fileExtension = f.getName().substring(i+1);
		    						}
		    						
		    						if (fileExtension.toLowerCase().equals(extension)){
		    							
		    							Date min = new Date();
		    							min.setTime(f.lastModified());
		    							
		                		        // Removes the last four characters, which assumes a
		                		        // three-letter extension; for example, "run1.csv" becomes
		                		        // "run1 (" followed by the formatted time and ")".
		                		        String name_time 	= f.getName().substring(0,f.getName().length()-4) + " (" + dateFormat.format(min) + ")";
		                		        
		                		        // 4-digit random suffix keeps keys unique for equal modification times
		                		        long r = (long) ((Math.random() * 8000) + 1000);
		                		                		        
		            					String fileAttr[] = {
		            							f.getName(), 		
		                                                name_time,
		                                                f.getAbsolutePath()
		    							};	 
		    							
		    							String mapValue = String.valueOf(f.lastModified()) + String.valueOf(r);
		    							
		    							map.put(Long.valueOf(mapValue), fileAttr);		    							
		    						}
		                        } 
	                    	}
		                }
		                
	                }
	                
	            } 
	            
	            s.close();
        	}
	       } catch (Exception e) 
	       { 
	           e.printStackTrace(); 
	       }
		
	}
	
	class ValueComparator implements Comparator<Long> {
	    
	    Map<Long, String[]> base;
	    
	    public ValueComparator(Map<Long, String[]> base) {
	        this.base = base;
	    }

	    // Note: this comparator imposes orderings that are inconsistent with equals.    
	    public int compare(Long a, Long b) {
	        // Never returns 0, so the TreeMap keeps every key as distinct; the sorted maps built
	        // with it are only iterated, never searched by key.
	        if (a >= b)
	            return -1;
	        else
	          return 1;
	    }
	}
	
	/**
	 * 
	 * @param fPath
	 * Set value of file from selected file path*
	 */
	private void setFileValue(String fPath){		
		
		// An empty path clears this point and each dependent, passing an empty path and this
		// point's extension.
		if (fPath.length() == 0) {
			setValue(Value.Empty());
			
			// Reset all point Attached File
			for (FileDownloadPoint fp: dependentFileDownloadPoints){
				fp.onUpdateMatchingFile("", extension);
			}			
			
			if (control != null)
				control.setText(defaultFileText);
			
			return;
		}
		
		// Load Value from Bytearray
		File selectedFile = new File(fPath);
		
		String name_time = "";

		Date min = new Date();
		min.setTime(selectedFile.lastModified());
		
        name_time 	= selectedFile.getName() + " " + dateFormat.format(min);
		
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
        byte[] b = null;
		try {
			// Reads the whole file into memory. If opening or reading fails, b stays null and the
			// value, label and dependents are left unchanged.
			b = IOUtils.toByteArray(new FileInputStream(selectedFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		File fName = new File(fPath);
		
		if (b != null && fName != null){				
			// The value holds only the file name and bytes, not the path.
			setValue(Value.File(fName.getName(), b));
			
			String hint = Language.getWithFormat("Point.FileDownload.AttachLatestSurvey", fName.getName());
			
			if (control != null)
				control.setText(hint);
			
			// Set attached file to to point that's dependent to this point
			for (FileDownloadPoint fp: dependentFileDownloadPoints){
				// Passes the absolute path and this point's extension so each dependent can derive
				// its own matching file name.
				fp.onUpdateMatchingFile(fName.getAbsolutePath(), extension);
			}
			
		}	
	}
	
	private void onUpdateMatchingFile(String path, String ext){
		// Rescans first, so the match is checked against the files present now.
		getFileList();
		
		// For example, path "/mnt/usb/Run1.csv" from a csv point, seen by an xml point, becomes
		// "/mnt/usb/run1.xml". It is then matched against scanned paths ignoring case.
		String dPath =  path.toLowerCase().replace(ext, extension);

	    File f = null;
	    
	    for (Map.Entry<Long, String[]>entry : map.entrySet()) {
	       String[] a = entry.getValue();
	       if (a[2].equalsIgnoreCase(dPath)){
	    	   f = new File(a[2]);
	       }
	    }

	    
	    // A missing or zero-length match clears this point. Either outcome goes through
	    // setFileValue, so the result cascades to this point's own dependents.
	    if (f != null && f.length() > 0){
	    	
	    	setFileValue(f.getAbsolutePath());
	    	
	    }else{
	    	setFileValue("");
			if (control != null)
				control.setText(defaultFileText);
	    }
	}

	@Override
	public boolean isCustomPoint() {
		return true;
	}

}
