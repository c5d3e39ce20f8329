package com.quanolix.android.project;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolix.android.ActivityResultListener;
import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import net.garronor.iomobile.mda.R;

/**
 * Point that holds one file as its value and offers import, export and launch buttons, each shown
 * only when its capability flag is set.
 */
public class FilePoint extends Point implements View.OnClickListener
{
	private boolean				canImport	= true;
	private boolean				canExport	= true;
	private boolean				canLaunch	= true;
	private boolean				auto		= false;		// Auto-import files from a folder
	private String				folder		= "/";
	private String[]			types		= new String[] { "jpg", "jpeg" };
	private boolean				delete		= false;

	private TextView			fileName	= null;			// The file name, may or may not exist
	private ImageView			btnImport	= null;			// Import a file
	private ImageView			btnExport	= null;			// Export file if it exists, else hidden
	private ImageView			btnLaunch	= null;			// Export to a temp file and then launch it

	private long				lastAuto	= 0L;
	private String				newestPath	= null;
	private long				newestTime	= 0L;

	private File				tempFile	= null;			// Temporary file for launch
	private ActivityResultListener		activeListener = null;


	public FilePoint(Project project, MFCInputStream is) throws Exception
	{
		super(project, is);

		// Unused string
		is.readString();

		// If the version of the PPC is prior to the multiple capabilities versions just read the import and export
		// booleans
		if (project.version >= 24)
		{
			// Versions 24 and later store each capability as an int whose bit 2 enables it; older
			// files hold two plain booleans and leave canLaunch at its default of true.
			canImport = (is.readInt() & 2) != 0;
			canExport = (is.readInt() & 2) != 0;
			canLaunch = (is.readInt() & 2) != 0;
		}
		else
		{
			canImport = is.readBool();
			canExport = is.readBool();
		}

		if (project.version >= 34)
		{
			auto = is.readBool();
			// Folder paths are stored with backslashes and are turned into forward slashes so
			// java.io.File and the "/" joins in findNewestFile can use them.
			folder = is.readString().replace("\\", "/");
			// Extensions are lowercased here because findNewestFile lowercases the file's
			// extension before comparing; a list like "JPG;png" becomes {"jpg", "png"}.
			types = is.readString().toLowerCase().split(";");
		}

		if (project.version >= 36)
		{
			delete = is.readBool();
		}
	}


	@Override
	public View createView(Context context)
	{
		super.createView(context);

		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

		lp.weight = 1;
		lp.rightMargin = 4;
		// An EditText with no key listener and no cursor acts as a clickable, single-line label;
		// clicking it runs the default action in onClick.
		fileName = new EditText(context);
		layout.addView(fileName, lp);

		fileName.setInputType(InputType.TYPE_CLASS_TEXT);
		fileName.setTransformationMethod(new SingleLineTransformationMethod());
		fileName.setKeyListener(null);
		fileName.setCursorVisible(false);
		fileName.setMaxLines(1);
		fileName.setLines(1);
		fileName.setOnClickListener(this);

		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = dpi(2);

		if (canLaunch)
		{
			btnLaunch = new ImageView(context);
			btnLaunch.setImageResource(R.drawable.spin_right);
			btnLaunch.setOnClickListener(this);
			layout.addView(btnLaunch, lp);
		}

		if (canExport)
		{
			btnExport = new ImageView(context);
			btnExport.setImageResource(R.drawable.file_export);
			btnExport.setOnClickListener(this);
			layout.addView(btnExport, lp);
		}

		// Import is never offered on a read-only project, so btnImport stays null there and
		// onClick must allow for that.
		if (canImport && !project.readOnly)
		{
			btnImport = new ImageView(context);
			btnImport.setImageResource(R.drawable.file_import);
			btnImport.setOnClickListener(this);
			layout.addView(btnImport, lp);
		}

		view.addView(layout);
		update();

		return view;
	}


	@Override
	public void destroyView()
	{
		super.destroyView();

		fileName = null;
		btnImport = null;
		btnExport = null;
		btnLaunch = null;
		// The temp file made for launch is removed when the view goes away; a viewer still reading
		// it may lose access.
		activeListener = null;

		if (tempFile != null)
		{
			tempFile.delete();
			tempFile = null;
		}
	}


	/**
	 * Needs the view to exist, because fileName and the buttons are dereferenced without null
	 * checks.
	 */
	private void update()
	{
		String name = value.getFileName();

		if (name != null)
		{
			fileName.setText(name);
			if (canExport) btnExport.setVisibility(View.VISIBLE);
			if (canLaunch) btnLaunch.setVisibility(View.VISIBLE);
		}
		else
		{
			fileName.setText("(" + Language.get("Point.File.Empty") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			if (canExport) btnExport.setVisibility(View.GONE);
			if (canLaunch) btnLaunch.setVisibility(View.GONE);
		}
	}


	@Override
	public void setValue(Value value)
	{
		if (setValueInternal(value) && view != null) update();
	}


	@Override
	public void onClick(View v)
	{
		// If the name field was pressed:
		// - If there is a file, launch, export or import, whichever is available first
		// - Else, import if available
		String name = value.getFileName();
		focus();

		if (v == fileName)
		{
			if (name != null)
			{
				// A click on the name picks the first button the flags allow; with no file only
				// import applies, and if no button exists the click is dropped.
				if (canLaunch) v = btnLaunch;
				else if (canExport) v = btnExport;
				else if (canImport) v = btnImport;
			}
			else if (canImport) v = btnImport;

			// btnImport can be null even when canImport is set, in a read-only project, so this
			// check also covers that case.
			if (v == null) return;
		}
		else
		{
			hideIME();
		}

		if (v == btnImport)
		{
			doImport(name);
			return;
		}

		// Export and launch verb require a valid name
		if (name == null) return;

		if (v == btnExport) doExport(name); else if (v == btnLaunch) doLaunch(name);
	}


	private void doImport(String name)
	{
		// Import a new file: Display the Import dialog box
		SessionActivity a = (SessionActivity) view.getContext();

		boolean doImportUI = true;

		// Autoimport: Check last autoimport time
		boolean doAuto = auto;
		// With auto on, an empty point imports the newest matching file, while a filled point is
		// cleared instead of replaced.
		if (doAuto && name == null)
		{
			// A second press within 7 seconds of an auto-import opens the file picker instead, and
			// resetting lastAuto means the press after that auto-imports again.
			if (System.currentTimeMillis() - lastAuto < 7000L)
			{
				// Within 7 seconds after last import skip autoimport
				lastAuto = 0L;
				doAuto = false;
			}
		}

		if (doAuto)
		{
			if (name != null)
			{
				Value v = new Value();
				setValue(v);
			}
			else
			{
				// Look for newest matching file
				newestPath = null;
				newestTime = 0L;

				findNewestFile(folder);

				if (newestPath == null)
				{
					// No matching files were found
					Toast.makeText(a, Language.getWithFormat("Point.File.NoMatchingFiles", folder), //$NON-NLS-1$
						Toast.LENGTH_LONG).show();
				}
				else
				{
					String pathName = newestPath;

					// Extract filename
					int i = pathName.lastIndexOf('/');
					if (i >= 0) pathName = pathName.substring(i + 1);

					// Get file, blob and save to the point
					FileInputStream fis = null;

					try
					{
						File f = new File(newestPath);
						fis = new FileInputStream(f);
						// The whole file is read in one read call sized by available(); a short
						// read is treated as end of file and reported as an import failure.
						int n = fis.available();
						byte[] buf = new byte[n];

						if (n != fis.read(buf)) throw new EOFException();
						Value v = Value.File(pathName, buf);
						setValue(v);

						// The source file is deleted only after its bytes are stored in the point,
						// so a failed read leaves it in place.
						if (delete)
						{
							// The file was imported, delete it
							f.delete();
						}
						lastAuto = System.currentTimeMillis();
					}
					catch (Exception e)
					{
						// Unable to read and save: Display message
						Toast.makeText(view.getContext(), Language.getWithFormat("Point.File.UnableToImport", //$NON-NLS-1$
							e.getMessage()), Toast.LENGTH_LONG).show();
					}
					finally
					{
						if (fis != null) try { fis.close(); } catch (Exception e) { }
					}
				}
			}

			doImportUI = false;
		}

		if (doImportUI)
		{
			Intent intent = new Intent("org.openintents.action.PICK_FILE"); //$NON-NLS-1$
			intent.putExtra("org.openintents.extra.TITLE", "Import File"); //$NON-NLS-1$ //$NON-NLS-2$
			intent.putExtra("org.openintents.extra.BUTTON_TEXT", "Import"); //$NON-NLS-1$ //$NON-NLS-2$

			try
			{
				activeListener = new ImportPathHandler();
				a.startActivityWithResultListener(intent, activeListener);
			}
			catch (ActivityNotFoundException e)
			{
				// No app supports the import logic: Toast
				Toast.makeText(a, Language.get("Point.File.OpenIntentsRequired"), Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Walks folder recursively and keeps the newest file whose extension is in types; ties on
	 * modification time go to the file visited last because of the >= comparison.
	 */
	private void findNewestFile(String pathName)
	{
		File f = new File(pathName);
		if (f.isFile())
		{
			// Simple case: File is younger than others: Get extension
			long lastModified = f.lastModified();
			if (lastModified >= newestTime)
			{
				// Files with no dot in their path are never matched.
				int dot = pathName.lastIndexOf('.');
				if (dot >= 0)
				{
					String ext = pathName.substring(dot + 1).toLowerCase();
					for (String type : types)
					{
						if (type.equals(ext))
						{
							newestPath = f.getAbsolutePath();
							newestTime = lastModified;
							return;
						}
					}
				}
			}
		}
		else if (f.isDirectory())
		{
			// Unreadable directories have no listing
			String[] list = f.list();
			if (list == null) return;

			for (String s : list)
			{
				findNewestFile(pathName + "/" + s); //$NON-NLS-1$
			}
		}
	}


	private class ImportPathHandler implements ActivityResultListener
	{
		@Override
		public void onActivityResult(int resultCode, Intent data)
		{
			// Cancelled or failed picks leave the value unchanged.
			if (resultCode != Activity.RESULT_OK) return;

			// Complete the import by saving the data we got
			Uri uri = data.getData();
			if (uri == null) return;

			String pathName = uri.getPath();
			if (pathName == null) return;

			// Extract the filename
			String fileName = pathName;
			int i = pathName.lastIndexOf('/');
			if (i >= 0) fileName = pathName.substring(i + 1);

			// Get file, blob and save to the point
			FileInputStream fis = null;

			try
			{
				File f = new File(pathName);
				fis = new FileInputStream(f);
				int n = fis.available();
				byte[] buf = new byte[n];

				if (n != fis.read(buf)) throw new EOFException();
				setValue(Value.File(fileName, buf));
			}
			catch (Exception e)
			{
				// Unable to read and save: Display message
				Toast.makeText(view.getContext(), Language.getWithFormat("Point.File.UnableToImport", e.getMessage()), //$NON-NLS-1$
					Toast.LENGTH_LONG).show();
			}
			finally
			{
				if (fis != null) try { fis.close(); } catch (Exception e) { }
			}
		}
	}


	private void doExport(String name)
	{
		// Save the file as a separate thing
		SessionActivity a = (SessionActivity) view.getContext();
		Intent intent = new Intent("org.openintents.action.PICK_FILE"); //$NON-NLS-1$
		intent.putExtra("org.openintents.extra.TITLE", "Export File"); //$NON-NLS-1$ //$NON-NLS-2$
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", "Save"); //$NON-NLS-1$ //$NON-NLS-2$
		intent.setData(Uri.parse("file://" + name)); //$NON-NLS-1$

		try
		{
			activeListener = new ExportPathHandler();
			a.startActivityWithResultListener(intent, activeListener);
		}
		catch (ActivityNotFoundException e)
		{
			// No app supports picking a file: Toast
			Toast.makeText(a, Language.get("Point.File.OpenIntentsRequired"), Toast.LENGTH_LONG).show(); //$NON-NLS-1$
		}
	}


	private class ExportPathHandler implements ActivityResultListener
	{
		@Override
		public void onActivityResult(int resultCode, Intent data)
		{
			if (resultCode != Activity.RESULT_OK) return;
			Uri uri = data.getData();
			if (uri == null) return;
			String pathName = uri.getPath();
			if (pathName == null) return;
			InputStream sis = value.getFileData();
			if (sis == null) return;
			FileOutputStream fos = null;

			try
			{
				// If file exists, delete it first
				File f = new File(pathName);
				// An existing target is deleted first, and a failed delete aborts the export with
				// a message instead of writing over the file.
				if (f.exists())
				{
					if (!f.delete())
					{
						throw new Exception(Language.get("Point.File.UnableToDeleteExisting")); //$NON-NLS-1$
					}
				}

				fos = new FileOutputStream(f);

				byte[] data1 = new byte[16384];

				while (true)
				{
					// Copying stops when available() reports 0, so the whole blob must be reported
					// as available for the copy to be complete.
					int a = Math.min(data1.length, sis.available());

					if (a == 0) break;
					a = sis.read(data1, 0, a);
					if (a == 0) break;
					fos.write(data1, 0, a);
				}
			}
			catch (Exception e)
			{
				// Unable to write and save: Display message
				Toast.makeText(view.getContext(), Language.getWithFormat("Point.File.UnableToSaveFile", //$NON-NLS-1$
					e.getMessage()), Toast.LENGTH_LONG).show();
			}
			finally
			{
				if (fos != null) try { fos.close(); } catch (Exception e) { }
			}
		}
	}


	private void doLaunch(String name)
	{
		// Launch: Copy file to temp directory and invoke the appropriate handler
		InputStream sis = value.getFileData();
		FileOutputStream fos = null;

		try
		{
			// Only one launch temp file exists at a time; the previous one is deleted before a new
			// one is written.
			if (tempFile != null)
			{
				tempFile.delete();
				tempFile = null;
			}

			// The name gets a "PPCC_" prefix and is lowercased, so "Photo.JPG" becomes
			// "PPCC_photo.jpg", which keeps the extension lowercase for the MIME lookup.
			tempFile = new File(Environment.getExternalDocumentsDirectory(), "PPCC_" +
				name.toLowerCase());
			fos = new FileOutputStream(tempFile);

			byte[] data = new byte[16384];

			while (true)
			{
				int n = Math.min(data.length, sis.available());

				if (n == 0) break;
				n = sis.read(data, 0, n);
				if (n == 0) break;
				fos.write(data, 0, n);
			}
			fos.flush();
			fos.close();
			fos = null;

			// Don't keep the temp file forever, but leave it enough time to be launched
			tempFile.deleteOnExit();

			Intent view = new Intent(Intent.ACTION_VIEW);
			Context context = this.view.getContext();
			// The authority has to match the FileProvider declared as "<package>.provider", or
			// getUriForFile throws and the launch is reported as failed.
			Uri uriTempFile = FileProvider.getUriForFile(context,
				context.getApplicationContext().getPackageName() + ".provider", tempFile);
			String mimeType = null;

			try
			{
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				String ext = MimeTypeMap.getFileExtensionFromUrl(uriTempFile.toString());

				// getFileExtensionFromUrl returns an empty string for some names it can't parse,
				// so the text after the last dot is used instead.
				if (ext == null || ext.length() == 0)
				{
					// Just try to extract the last expected thing to get a MIME type
					String text = uriTempFile.toString();
					int dot = text.lastIndexOf('.');

					if (dot >= 0) ext = text.substring(dot + 1);
					else ext = ""; //$NON-NLS-1$
				}

				mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
			}
			catch (Throwable t)
			{
				// Ignore
			}

			// With no known MIME type the intent carries only the URI, and the chooser has to
			// match on it alone.
			if (mimeType != null) view.setDataAndType(uriTempFile, mimeType);
			else view.setData(uriTempFile);

			// Grant the file to all activities that can consume it
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resInfoList = pm.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);

			// Permission is granted to each matching activity explicitly, so a viewer can open the
			// content URI even though the intent has no grant flags.
			for (ResolveInfo resolveInfo : resInfoList)
			{
				String packageName = resolveInfo.activityInfo.packageName;
				int flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;

				context.grantUriPermission(packageName, uriTempFile, flags);
			}

			this.view.getContext().startActivity(view);
		}
		catch (Exception e)
		{
			if (tempFile != null)
			{
				tempFile.delete();
				tempFile = null;
			}

			// Unable to write and save: Display message
			Toast.makeText(view.getContext(), Language.getWithFormat("Point.File.UnableToLaunchTemp", //$NON-NLS-1$
				e.getMessage()), Toast.LENGTH_LONG).show();
		}
		finally
		{
			if (fos != null) try { fos.close(); } catch (Exception e) { }
		}
	}

}
