/*
 * Collects static helpers for the app: locale-aware number formatting and lenient parsing, copying
 * a stream into a cache file, decoding bitmaps and their sizes, and resolving storage directories
 * and files. Every path helper consults shouldUseDeveloperPath, which reads the device_mode
 * preference on each call. In developer mode it redirects into a "developer" subdirectory that it
 * creates on demand. Formatting shares one NumberFormat set up once in the static initialiser,
 * while parsing goes through stringToNumber, which accepts either a comma or a dot as the decimal
 * separator. Most lookups go through Application.instance(), so they need the application to be
 * running.
 */
package com.quanolix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import com.quanolix.android.project.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public abstract class Environment {

	/**
	 * Built for the default locale when the class loads; every formatting call shares this single
	 * instance, so a change made through getNumberFormat affects all later output.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance();

	static {
		// Grouping is switched off so formatted numbers carry no thousands separator, e.g. 1234.5
		// rather than 1,234.5 in an English locale.
		if (numberFormat instanceof DecimalFormat) {
			DecimalFormat format = (DecimalFormat) numberFormat;
			format.setGroupingUsed(false);
		}
	}

	public static NumberFormat getNumberFormat() {
		return numberFormat;
	}

	/**
	 * Falls back to symbols for the default locale when the shared format is not a DecimalFormat.
	 */
	public static DecimalFormatSymbols getDecimalFormatSymbols() {
		NumberFormat nf = getNumberFormat();
		if (nf instanceof DecimalFormat) {
			return ((DecimalFormat) nf).getDecimalFormatSymbols();
		}
		return new DecimalFormatSymbols();
	}

	public static String intToString(int value) {
		return String.valueOf(value);
	}

	public static String floatToString(final float value) {
		// Uses the default locale's decimal separator, so output may contain a comma;
		// stringToFloat and stringToDouble accept either form.
		return numberFormat.format(value);
	}

	public static String doubleToString(final double value) {
		return numberFormat.format(value);
	}

	/**
	 * Strict parse with no separator normalisation: "12" gives 12, while "12.0", "1,2" or text
	 * raise ParseException with error offset 0.
	 */
	public static int stringToInt(final String string) throws ParseException {
		Integer i;
		try {
			i = Integer.valueOf(string);
		} catch (NumberFormatException e) {
			throw new ParseException(string, 0);
		}
		return i;
	}

	/**
	 * Returns defaultValue for any string stringToInt rejects; e.g. ("abc", 5) gives 5.
	 */
	public static int stringToInt(final String string, final int defaultValue) {
		int value = defaultValue;
		try {
			value = stringToInt(string);
		} catch (ParseException ignored) {
		}
		return value;
	}

	public static float stringToFloat(final String string) throws ParseException {
		return stringToNumber(string).floatValue();
	}

	public static double stringToDouble(final String string) throws ParseException {
		return stringToNumber(string).doubleValue();
	}

	/**
	 * Catches every exception, so a null string, which makes stringToNumber throw from
	 * lastIndexOf, also yields false rather than propagating.
	 */
	public static boolean isNumeric(String string) {
		boolean isNumeric = true;
		try {
			stringToNumber(string).doubleValue();
		} catch (Exception e) {
			isNumeric = false;
		}

		return isNumeric;
	}

	/**
	 * Whichever of comma or dot appears last is taken as the decimal separator and the other is
	 * dropped as grouping: "1.234,5" becomes "1234.5", "1,234.5" becomes "1234.5", and "1,234"
	 * becomes "1.234". With neither present the string is passed on unchanged. The result is
	 * always a Double, which callers narrow.
	 */
	private static Number stringToNumber(String string) throws ParseException {
		// Normalise the string to a dot decimal separator without grouping
		// so that Java can parse it
		int lastCommaPosition = string.lastIndexOf(',');
		int lastDotPosition = string.lastIndexOf('.');
		if (lastCommaPosition > lastDotPosition) {
			string = string.replace(".", "").replace(',', '.');
		} else if (lastDotPosition > lastCommaPosition) {
			string = string.replace(",", "");
		}
		Double d;
		try {
			d = Double.valueOf(string);
		} catch (NumberFormatException e) {
			throw new ParseException(string, 0);
		}

		return d;
	}

    /**
     * Copies exactly fileByteSize bytes from stream into a cache file named filename and returns
     * that file. When a cached copy already exists with a last-modified time equal to
     * clientFileLastModifiedTimeStamp, the bytes are still read but discarded, so the stream ends
     * up at the same position either way. After a fresh write the file's time is set to the client
     * timestamp, which is what lets a later call with the same timestamp skip the write.
     */
    public static File copyStreamToCacheFile(final String filename, final MFCInputStream stream, final int fileByteSize, final long clientFileLastModifiedTimeStamp) throws IOException {
        byte buffer[] = new byte[8192];
        File cacheDirectory = Application.instance().getApplicationContext().getCacheDir();
        File cacheFile = new File(cacheDirectory.getAbsolutePath(), filename);
        String cacheDirectoryPath = cacheDirectory.getCanonicalPath() + File.separator;
        // Comparing canonical paths against the cache directory plus a separator rejects names
        // that leave the directory, such as "../x", before anything is created.
        if (!cacheFile.getCanonicalPath().startsWith(cacheDirectoryPath)) {
            throw new IOException("Invalid cache file name: " + filename);
        }
        boolean shouldOverwriteCacheFile = true;
        if (cacheFile.exists()) {
            long cacheFileLastModifiedTimeStamp = cacheFile.lastModified();
            if (cacheFileLastModifiedTimeStamp == clientFileLastModifiedTimeStamp) {
                shouldOverwriteCacheFile = false;
            }
        } else {
            cacheFile.createNewFile();
        }
        FileOutputStream cacheFileOutputStream = null;
        if (shouldOverwriteCacheFile) {
            cacheFileOutputStream = new FileOutputStream(cacheFile);
        }

        int bytesRead;
        // A fileByteSize of zero or less skips the loop, leaving the file empty when it was just
        // created or rewritten.
        int bytesRemaining = fileByteSize;
        while (bytesRemaining > 0) {
            // Never asks for more than the bytes still owed, so no bytes past this file are
            // consumed from the stream.
            bytesRead = stream.read(buffer, 0, Math.min(bytesRemaining, 8 * 1024));
            // On an early end of stream any open output is closed before failing; the partial file
            // keeps its current time rather than the client one, so a later call rewrites it.
            if (bytesRead < 0) {
                if (cacheFileOutputStream != null) {
                    cacheFileOutputStream.close();
                }
                throw new IOException("Unexpected end of stream while reading " + filename);
            }
            if (cacheFileOutputStream != null) {
                cacheFileOutputStream.write(buffer, 0, bytesRead);
            }
            bytesRemaining -= bytesRead;
        }
        if (cacheFileOutputStream!=null) {
            cacheFileOutputStream.close();
            cacheFile.setLastModified(clientFileLastModifiedTimeStamp);
        }

        return cacheFile;
    }

    public static Bitmap getBitmapFromFile(File file, boolean isBold) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inScaled = false; // Don't scale images according to pixel density
        try {
            // Shows a long toast with the exception text and returns null if decoding throws;
            // decodeFile itself returns null without a toast for files it cannot decode.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }  catch (Exception e) {
            Toast.makeText(Application.instance().getApplicationContext(), Language.getWithFormat("Environment.ErrorGetBitmapFromFileMessage", e.toString()), Toast.LENGTH_LONG).show();
        }

        return bitmap;
    }

    /**
     * Wraps the bitmap from getBitmapFromFile, which may be null, and sets its target density from
     * Point.dpidensity.
     */
    public static BitmapDrawable getBitmapDrawableFromFile(File file, boolean isBold) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getBitmapFromFile(file, isBold));
        bitmapDrawable.setTargetDensity(Point.dpidensity);
        return bitmapDrawable;
    }

    /**
     * Reads only the image header, so large images cost no pixel memory. If the file cannot be
     * decoded, BitmapFactory reports -1 for both dimensions, which Size.isInvalid detects.
     */
    public static Geometry.Size getImageSize(File imageFile) throws Exception {
        if (imageFile.exists() == false) {
            throw new FileNotFoundException();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // JUST decode bounds (i.e. image size), not actual image data.
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        return new Geometry.Size(options.outWidth, options.outHeight);
    }

	public static FileOutputStream getFileOutputStream(final String filename) {
		return getFileOutputStream(filename, Context.MODE_PRIVATE);
	}

	/**
	 * In developer mode the file is opened in the developer subdirectory with a plain
	 * FileOutputStream, so mode is ignored there and the file is truncated. Otherwise mode goes to
	 * openFileOutput. Returns null if the file cannot be opened, so callers must check.
	 */
	public static FileOutputStream getFileOutputStream(final String filename,
													   final int mode) {
		FileOutputStream fos = null;

		try {
			if (shouldUseDeveloperPath()) {
				File developerDirectory = new File(Application.instance().getApplicationContext().getFilesDir(), "developer");
				ensureDirectoryExists(developerDirectory);
				fos = new FileOutputStream(new File(developerDirectory, filename));
			}
			else {
				fos = Application.instance().getApplicationContext().openFileOutput(filename, mode);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fos;
	}

	/**
	 * Mirrors getFileOutputStream: reads from the developer subdirectory or the app's private
	 * files, returning null when the file is missing.
	 */
	public static FileInputStream getFileInputStream(final String filename) {
		FileInputStream fis = null;

		try {
			if (shouldUseDeveloperPath()) {
				File developerDirectory = new File(Application.instance().getApplicationContext().getFilesDir(), "developer");
				ensureDirectoryExists(developerDirectory);
				File file = new File(developerDirectory, filename);
				fis = new FileInputStream(file);
			}
			else {
				fis = Application.instance().getApplicationContext().openFileInput(filename);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fis;
	}

	/**
	 * Returns the app's private files directory, or its developer subdirectory, and logs the
	 * choice; getFileFromDocumentsDirectory, getFilenameList and getPpcFilesInDocumentsPath all
	 * build on it.
	 */
	public static File getDocumentsDirectory() {
		File documentsDirectory;
		Context context = Application.instance().getApplicationContext();

		if (Environment.shouldUseDeveloperPath()) {
			documentsDirectory = new File(context.getFilesDir(), "developer");
			Environment.ensureDirectoryExists(documentsDirectory);
			Debug.log(String.format("Documents Directory: %s",
					documentsDirectory));
		} else {
			documentsDirectory = context.getFilesDir();
			Debug.log(String.format("Documents Directory: %s",
					documentsDirectory));
		}

		return documentsDirectory;

	}
	/**
	 * Same pattern as getDocumentsDirectory but rooted in shared external storage.
	 */
	public static File getExternalDocumentsDirectory() {
		File documentsDirectory;

		if (Environment.shouldUseDeveloperPath()) {
			documentsDirectory = new File(android.os.Environment.getExternalStorageDirectory(), "developer");
			Environment.ensureDirectoryExists(documentsDirectory);
			Debug.log(String.format("External Documents Directory: %s",
					documentsDirectory));
		} else {
			documentsDirectory = android.os.Environment.getExternalStorageDirectory();
			Debug.log(String.format("External Documents Directory: %s",
					documentsDirectory));
		}

		return documentsDirectory;

	}

	/**
	 * Returns bare names, not paths, for every entry, including subdirectories such as developer.
	 */
	public static String[] getFilenameList() {
		File[] fileList = getDocumentsDirectory().listFiles();
		List<String> filenames = new ArrayList<String>();
		for (File file : fileList) {
			filenames.add(file.getName());
		}

		return filenames.toArray(new String[filenames.size()]);
	}

	/**
	 * Keeps only regular files whose path ends in ".ppc", matched case-sensitively, so "a.PPC" is
	 * left out.
	 */
	public static String[] getPpcFilesInDocumentsPath() {
		File[] fileList = getDocumentsDirectory().listFiles();

		List<String> projectPathList = new ArrayList<String>();
		for (File file : fileList) {
			if (file.isFile() && file.getPath().endsWith(".ppc")) {
				projectPathList.add(file.getName());

				Debug.log(String.format("Found ppc file: %s", file.toString()));
			}
		}

		return projectPathList.toArray(new String[0]);
	}

	public static File getDataDirectory() {
		File dataDirectory;
		dataDirectory = android.os.Environment.getDataDirectory();

		return dataDirectory;
	}


	/**
	 * Builds the databases path under the data directory for this package. The two branches differ
	 * in form: production returns the data directory plus "/data/<package>/databases/" ending in a
	 * separator, while developer returns the developer subdirectory without a trailing one.
	 */
	public static String getDatabaseDirectory() {
		File databaseDirectory;

		String dataPath = getDataDirectory() + "/data/" + Application.instance().getPackageName()+"/databases/";

		if (shouldUseDeveloperPath()) {
			databaseDirectory = new File(dataPath, "developer");
			ensureDirectoryExists(databaseDirectory);
			Debug.log(String.format("Database Directory: %s",
					databaseDirectory));
			return databaseDirectory.toString();
		}
		Debug.log(String.format("Database Directory: %s",
				dataPath));
		return dataPath;

	}
	public static File getExternalStoragePublicDirectory() {
		File publicDirectory = null;

        // The application name serves as the public directory type, so the folder is named after
        // the app at the external storage root.
        publicDirectory = android.os.Environment.getExternalStoragePublicDirectory(Application.getApplicationName());
		if (shouldUseDeveloperPath()) {
			publicDirectory = new File(publicDirectory, "developer");
			ensureDirectoryExists(publicDirectory);
                Debug.log(String.format("External storage public directory: %s", publicDirectory));
            } else {
                Debug.log(String.format("External storage public directory: %s", publicDirectory));
            }

		return publicDirectory;
	}

	/**
	 * Read afresh on every call, so switching device_mode redirects later path lookups at once; a
	 * missing value counts as production, and only the exact string "developer" selects developer
	 * paths.
	 */
	public static boolean shouldUseDeveloperPath() {
		boolean useDeveloperPath = false;

		SharedPreferences sharedPreferences = Application.instance().getSharedPreferences();
		String deviceMode = sharedPreferences.getString("device_mode", "production");
		if (deviceMode.equals("developer")) {
			useDeveloperPath = true;
		}

		return useDeveloperPath;
	}

	/**
	 * Creates the directory together with any missing parents.
	 */
	public static void ensureDirectoryExists(File directory) {
		if (directory.exists() == false) {
			directory.mkdirs();
		}
	}

	public static File getFileFromDocumentsDirectory(final String filename) {
		return new File(Environment.getDocumentsDirectory(), filename);
	}

    /**
     * Resolves the database path through DatabaseContext rather than the plain application
     * context.
     */
    public static File getDatabaseFile(final String filename) {
        Context context = Application.instance().getApplicationContext();
        return new DatabaseContext(context).getDatabasePath(filename);
    }

}
