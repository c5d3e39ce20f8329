/*
 * Builds a point from a CustomPoint's settings: a target folder, a file name that may hold %key%
 * placeholders, and an HTML template stored in chunks. Its view adds a button that opens a dialog
 * offering print, email or cancel. The print and email choices share one flow in Common. That flow
 * resolves the file name into a writable directory, then writes the template as UTF-16 little
 * endian with each <% tag %> replaced by the named point's escaped output. The print choice then
 * opens the file in a viewer. The email choice shares it, together with any binary attachments
 * saved while tags were resolved.
 */
package com.quanolix.android.project;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quanolix.android.Application;
import com.quanolix.android.Debug;
import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.Session;
import com.quanolix.android.Value;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
public class PrintPoint extends Point implements View.OnClickListener
{
	private static final boolean OUTPUT_TEMPLATE = false;

	// filename keeps its placeholders until output time. templateData is the concatenated template
	// text.
	private String filename,folder,templateData;
	
	public PrintPoint(CustomPoint that) throws Exception
	{
		super(that);
		
		folder=that.getString("Folder");
		filename=that.getString("Filename");
		
		//Make sure the filename is correct
		if(filename.endsWith(".htm"))
			filename = filename + "l"; //append 'l' to make it .html
		if(filename.endsWith(".HTM"))
			filename = filename.substring(0, filename.length()-4) + ".html"; //replace .HTM with .html

		// The template is stored in a number of chunks.
		int chunks=that.getInt("TemplateChunks",0);

		// Chunks "TemplateChunk0" to "TemplateChunk{n-1}" are joined in order. A count of 0 leaves
		// the template empty, so the output holds only the byte order mark.
		StringBuilder sb=new StringBuilder();

		for(int a=0;a<chunks;a++) sb.append(that.getString("TemplateChunk"+a));

		templateData=sb.toString();
	}
	
	@Override public View createView(Context context)
	{
		// The superclass builds the layout and caption into view, which must exist before the
		// button is added to it.
		super.createView(context);
		button=new Button(context);
		button.setText(Language.get("Point.Print.ButtonLabel"));
		button.setOnClickListener(this);
		view.addView(button);
		return view;
	}

	@Override public void destroyView()
	{
		super.destroyView();
		button=null;
	}

	private Button button;

	@Override public void onClick(View v)
	{
		// Only this point's own button opens the output choice dialog.
		if(v==button){
			Context context=button.getContext();
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			builder.setTitle(Language.get("Point.Print.PleaseSelect"));
			// Each choice gets a fresh listener, so the attachments list starts empty for every
			// output.
			builder.setPositiveButton(Language.get("Point.Print.OutputPrint"),new Printer(context));
			builder.setNeutralButton(Language.get("System.Cancel"),new Canceller());
			builder.setNegativeButton(Language.get("Point.Print.OutputEmail"),new Emailer(context));
			builder.show();
		}
	}

	private class Canceller implements DialogInterface.OnClickListener
	{
		@Override public void onClick(DialogInterface dialog,int which)
		{
			dialog.dismiss();
		}
	}

	// outputPath is set by resolveOutputFileName before go runs, and subclasses call super.go
	// first so the file exists before they use it.
	private abstract class Common implements DialogInterface.OnClickListener
	{
		protected final Context context;
		protected final ArrayList<File> attachments;
		
		public Common(Context context)
		{
			this.context=context;
			this.attachments = new ArrayList<File>();
		}
		
		@Override public void onClick(DialogInterface dialog,int which)
		{
			// On a resolve or write failure a toast is shown, and the dialog is dismissed in every
			// case.
			if(resolveOutputFileName()){
				try{
					go();
				}catch(Exception e){
					Toast.makeText(context,Language.getWithFormat("Point.Print.PrintError",e.getLocalizedMessage()),Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			else{
				Toast.makeText(context,Language.get("Point.Print.NoSaveLocation"),Toast.LENGTH_LONG).show();
			}
			dialog.dismiss();
		}

		protected void go() throws Exception
		{
			FileOutputStream o=new FileOutputStream(outputPath);
			writeOutputToStream(o);
			o.close();
		}

		protected File outputPath;
		
		/**
		 * Replaces each %key% in filename. For example "Job_%Site%.html" with point Site holding
		 * "North" gives "Job_North.html". It returns false when no directory is usable or when the
		 * resolved path leaves the chosen directory.
		 */
		protected boolean resolveOutputFileName()
		{
			SimpleDateFormat sdf;
			Point point;
			String key;
			Session session=project.session;
			StringBuilder sb=new StringBuilder();
			String tagStart="%",tagEnd="%";
			int cursor=0,startIndex,endIndex;
			while((startIndex=filename.indexOf(tagStart,cursor))>=0){
				if((endIndex=filename.indexOf(tagEnd,startIndex+1))>=0){
					// Literal text before the tag is copied, and the cursor then moves past the
					// closing %.
					sb.append(filename.substring(cursor,startIndex));
					String value;
					key=filename.substring(startIndex+1,endIndex).trim();
					if(key.equalsIgnoreCase("uuid") || key.equalsIgnoreCase("guid") || key.equalsIgnoreCase("tracking_id") || key.equalsIgnoreCase("_.guid")){
						value=session.guid.toString().toUpperCase();
					}
					else if(key.equalsIgnoreCase("recdate") || key.equalsIgnoreCase(".date")){
						sdf=new SimpleDateFormat("yyyy-MM-dd");
						value=sdf.format(session.saved.getTime());
					}
					else if(key.equalsIgnoreCase("rectime") || key.equalsIgnoreCase(".time")){
						sdf=new SimpleDateFormat("HH:mm");
						value=sdf.format(session.saved.getTime());
					}
					else if(key.equalsIgnoreCase(".unitid")) {
						// The unit id comes from shared preferences and is empty if it was never
						// stored.
						SharedPreferences preferences = Application.instance().getSharedPreferences();
						value = preferences.getString("unit_id", "");
					}
					else{
						point=project.findPoint(key);
						if(point!=null){
							value=point.value.toString();
						}
						else{
							// An unknown key inserts the localised not-found text rather than
							// failing.
							value=Language.getWithFormat("Point.Formatter.NotFound",key);
						}
					}
					sb.append(value);
					cursor=endIndex+1;
				}
				else{
					// An opening % without a closing one stops scanning, and the remainder is
					// appended literally below.
					break;
				}
			}
			sb.append(filename.substring(cursor));
			String resolvedName=sb.toString();

			String documentsDir="";

			// The configured folder is used only if it exists, is a directory and is writable.
			if(folder!=null && folder.length()>0){
				File df=new File(folder);
				if(df.exists() && df.isDirectory() && df.canWrite()){
					documentsDir=folder;
				}
			}

			// Otherwise use the public documents folder.
			
			if(documentsDir.length()==0){
				// Fallback order: the public documents directory (created if missing), then the
				// external cache, then the internal cache.
				File df=Environment.getExternalStoragePublicDirectory();
				if(df==null){
					df=context.getExternalFilesDir(null);
					Debug.log(df!=null?df.toString():"(null)");
				}
				else{
					if(!df.exists()) df.mkdir();
					if(df.exists() && df.isDirectory()) documentsDir=df.getAbsolutePath();
				}
				
			}
			if(documentsDir.length()==0){
				File df=context.getExternalCacheDir();
				if(df!=null) documentsDir=df.getAbsolutePath().toString();
			}
			if(documentsDir.length()==0){
				File df=context.getCacheDir();
				if(df!=null) documentsDir=df.getAbsolutePath().toString();
			}
			if(documentsDir.length()==0){
				// With no directory found, the caller shows the no-save-location toast.
				return false;
			}
			outputPath=new File(documentsDir,resolvedName);
			try{
				// Comparing canonical paths rejects a resolved name such as one holding "../" from
				// a point value that would place the file outside documentsDir.
				String base=new File(documentsDir).getCanonicalPath();
				if(!base.endsWith(File.separator)) base+=File.separator;
				if(!outputPath.getCanonicalPath().startsWith(base)) return false;
			}catch(IOException e){
				return false;
			}
			return true;
		}
		
		// Now have a filename that can be written out, from this point we apply the template

		protected void writeOutputToStream(FileOutputStream o) throws IOException
		{
			// Write the byte order mark, then the output as UTF-16 little endian.
			
			o.write("\ufeff".getBytes("UnicodeLittleUnmarked"));
			
			// Templates use <% tag %> for data tags that will be replaced with
			// the associated value.
			
			int openPos = 0;
			// The loop alternates between literal text and tag text, and skips each two-character
			// delimiter. For example "A<% x %>B" writes "A", then resolve("x"), then "B". A tag
			// with no closing "%>" runs to the end of the template.
			boolean searchingForOpen = true;
			while(openPos < templateData.length()){
				
				int nextPos;
				if(searchingForOpen){
					nextPos = templateData.indexOf("<%", openPos);
				}
				else {
					nextPos = templateData.indexOf("%>", openPos);
				}
				if(nextPos < 0) nextPos = templateData.length();
				
				String toWrite = templateData.substring(openPos, nextPos);

				if(!searchingForOpen) {
					toWrite = resolve(toWrite.trim());
				}
				searchingForOpen = !searchingForOpen;
				openPos = nextPos + 2;
				
				// Each piece is encoded without its own byte order mark, so the file has just the
				// one written first.
				o.write(toWrite.getBytes("UnicodeLittleUnmarked"));
			}
		}
	
		
		// Resolves a point value in the template, and escapes it.
		private String resolve(String tag)
		{
			Point pt=project.findPoint(tag);
			
			// A tag naming no point, or whose output fails, contributes an empty string.
			String toWrite = "";
			
			if(pt!=null){
				// Asks the point to commit any pending value before it is read.
				pt.ensureValueIsSaved();
				Value val = pt.value;
				try {
					// Binary values with a file name are saved beside outputPath and added to
					// attachments, which the Emailer sends along with the main file.
					toWrite = pt.getOutputString(val, outputPath, 0, attachments);
				}
				catch(Exception ex) {
					toWrite = "";
				}
			}
			// Escaped so point values cannot alter the HTML markup.
			return StringEscapeUtils.escapeHtml(toWrite);
		}
	
	}
	
	private class Printer extends Common
	{
		public Printer(Context context){ super(context); }

		// Sends the Intent for printing using the provided file outputPath:

		@Override protected void go() throws Exception
		{
			super.go();
			
			// The URI comes from the FileProvider whose authority is the package name plus
			// ".provider".
			Uri uriPath = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", outputPath);

			try {
				//sets the target string
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uriPath);

				// Every activity able to view the URI is granted read and write access before the
				// viewer starts.
				List<ResolveInfo> resInfoList=context.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					context.grantUriPermission(packageName, uriPath, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				context.startActivity(browserIntent);
			}
			catch (ActivityNotFoundException e) {
				// If no activity handles the plain view intent, the built-in HTML viewer component
				// is targeted explicitly.
				Intent browserIntent = new Intent();
				browserIntent.setData(uriPath);
				browserIntent.setClassName("com.android.htmlviewer","com.android.htmlviewer.HTMLViewerActivity");
				List<ResolveInfo> resInfoList=context.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					context.grantUriPermission(packageName, uriPath, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				context.startActivity(browserIntent);
			}
		}
	}

	private class Emailer extends Common
	{
		public Emailer(Context context){ super(context); }

		@Override protected void go() throws Exception
		{
			super.go();
			// Sends the main file first, then each attachment, through a chooser with no title.
			Intent intent=new Intent(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> emailPaths = new ArrayList<Uri>();
			String authority=context.getApplicationContext().getPackageName() + ".provider";
			emailPaths.add(FileProvider.getUriForFile(context, authority, outputPath));
			for(File f : attachments){
				emailPaths.add(FileProvider.getUriForFile(context, authority, f));
			}
			intent.setType("text/plain");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, emailPaths);
			context.startActivity(Intent.createChooser(intent,null));
		}
	}

	public static final String CLSID="de28c520-d05e-44ba-b5c8-1021384a7aca";

}
