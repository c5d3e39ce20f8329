/*
 * Loads a project from a binary file into memory: header and display settings, colours, fonts, the
 * header and side images, a property bag, and for Project instances the pages and template pages.
 * The path overload opens a buffered stream and passes it to the stream overload. That overload
 * reads every field in the file's fixed order, skipping or defaulting those missing from older
 * format versions. deserializeImage decodes each embedded image, and saveKmlData copies embedded
 * KML data to the external documents directory. Finally all points are indexed into the lookup
 * maps and only then initialised.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.garlaria.client.extensions.InputStreamExtensions;
import com.quanolix.android.Database;
import com.quanolix.android.Debug;
import com.quanolix.android.DebugMessenger;
import com.quanolix.android.Environment;
import com.quanolix.android.LowercaseStringCache;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.ReferenceCounted;
import com.quanolix.android.Value;
import com.quanolix.android.VariantMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.garronor.iomobile.mda.R;

import org.apache.commons.io.FilenameUtils;

public class BaseProject extends ReferenceCounted {
	protected Context context;
	/**
	 * Newest format version this loader accepts; a file with a higher version is rejected at load.
	 */
	public final int CURRENT_VERSION = 100;

	public String path = null;
	/**
	 * Format version read from the file header; it decides which later fields are present, so it
	 * must be set before deserializeImage runs, since that method checks it.
	 */
	public int version = 0;
	public int revision = 0;
	public boolean writeOnce = false;
	public boolean cantDelete = false;
	public boolean isLinked = true;
	public boolean startMenu = false;
	public boolean alwaysUnitID = false;
	public boolean sessionLoop = false;
	public boolean columnCaptions = false;
	public boolean autoScroll = false;
	public boolean alertSound = true;
	public String sessionName = null;

	public boolean hasCustomPoints;
	public boolean ensureContentIsLicensed;
	public Date dateLastValidatedLicense;

	/**
	 * Defaults kept when the file predates version 17 and carries no colours: opaque white
	 * background, opaque black caption.
	 */
	public int backgroundColour = 0xFFFFFFFF;
	public int captionColour = 0xFF000000;

	public BitmapDrawable backgroundImage = null;
	public BitmapDrawable sideImage = null;

	public TextPaint titlePaint = new TextPaint();
	public TextPaint fontNormal = new TextPaint();
	public TextPaint fontBold = new TextPaint();

	/**
	 * Copies of the footer paints whose text size is passed through Point.dpi; they keep the
	 * unscaled size if that conversion throws.
	 */
	public TextPaint fontNormalDPI = new TextPaint();
	public TextPaint fontBoldDPI = new TextPaint();

	public Database database;

	public String designerVersion = "";
	/**
	 * Set by saveKmlData only when extracted KML data exists at its destination; otherwise stays
	 * null.
	 */
	protected String kmlPath;

	/**
	 * Property bag read from version 100 files; older files get an empty map so lookups still
	 * work.
	 */
	protected VariantMap properties;

	/**
	 * Filled only when this object is a Project.
	 */
	public ArrayList<Page> pages = new ArrayList<Page>();
	public ArrayList<Page> templatePages = new ArrayList<Page>();

	public String unlicensedPoint = null;

	protected int unique = 0;

	protected String title = null;
	protected int createdTime = 0;
	protected int savedTime = 0;

	/**
	 * Lookup maps filled after loading; string keys are lowercased, and on a duplicate key the
	 * point read later replaces the earlier one.
	 */
	protected HashMap<String, Point> byName = new HashMap<String, Point>();
	protected HashMap<String, Point> layoutsByContents = new HashMap<String, Point>();
	protected HashMap<String, Point> byType = new HashMap<String, Point>();
	protected HashMap<Integer, Point> byUnique = new HashMap<Integer, Point>();

	/**
	 * No cleanup is done in this override.
	 */
	@Override
	protected void unowned() {
	}

	/**
	 * Reads one embedded image: an int byte count, the bytes, then for version 38 and later a
	 * hi-res flag. It returns null for a zero count, in which case no flag is read. With bStretch,
	 * images narrower than 320 pixels are widened to 320.
	 */
	protected BitmapDrawable deserializeImage(Context context,
			MFCInputStream stream, boolean bStretch) throws Exception {
		int size = 0;
		BitmapDrawable bitmapDrawable = null;
		size = stream.readInt();
		if (size == 0) {
			return null;
		}

		if (size < 0) {
			throw new Exception("Invalid image size");
		}

		// read in chunks so the buffer only grows as data actually arrives
		int chunkSize = Math.min(size, 64 * 1024);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		// Example: a size of 100000 gives 65536-byte chunk reads until 34464 bytes remain, then
		// one exact-size array so no read runs past the image; short reads simply loop again.
		while (remaining > 0) {
			byte[] part = (chunk.length <= remaining) ? chunk
					: new byte[remaining];
			int count = stream.read(part);
			// A read of zero or -1 before size bytes have arrived means the stream ended early.
			if (count <= 0) {
				throw new EOFException();
			}
			buffer.write(part, 0, count);
			remaining -= count;
		}
		chunk = null;

		byte[] rawData = buffer.toByteArray();
		buffer = null;

		boolean isHiRes = false;
		// The flag exists only in version 38 and later files, and only after non-empty image data.
		if (version >= 38) {
			isHiRes = stream.readBool();
		}

		// Hi-res images are decoded as 240 dpi and others as 120 dpi; the drawable then scales
		// from that density to the screen density held in Point.dpidensity.
		int density = isHiRes ? 240 : 120;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = density;
		Bitmap bitmap = BitmapFactory.decodeByteArray(rawData, 0, size,
				options);

		bitmapDrawable = new BitmapDrawable(bitmap);

		bitmapDrawable.setTargetDensity(Point.dpidensity);

		float scaleX = 1;
		float scaleY = 1;

		scaleX = scaleX * 1;
		scaleY = scaleY * 1;

		// minimum width a stretched image is widened to
		int minX = 320;

		Rect bounds = new Rect(0, 0,
				(int) (bitmapDrawable.getIntrinsicWidth() * scaleX),
				(int) (bitmapDrawable.getIntrinsicHeight() * scaleY));

		// Worked example: an intrinsic width of 200 gives (320 / 200) * 1 * 200 = 320, so
		// stretched images end up 320 wide; the height is left as it is.
		if (bStretch && (bounds.right < minX)) {
			bounds.right = (int) ((((float) minX) / ((float) bounds.right)) * scaleX * ((float) bitmapDrawable
					.getIntrinsicWidth()));
		}
		bitmapDrawable.setBounds(bounds);

		bitmap = null;
		rawData = null;
		return bitmapDrawable;
	}

	protected void LoadProjectFromPPC(Context context, String path)
			throws Exception {
		// Uses the negation of Project.ENSURE_CONTENT_IS_LICENSED as the licensing flag.
		LoadProjectFromPPC(context, path, !Project.ENSURE_CONTENT_IS_LICENSED);
	}

	protected void LoadProjectFromPPC(Context context, String path, boolean doEnsureContentIsLicensed)
			throws Exception {
		this.context = context;
		// Set before any image is read, because deserializeImage uses it as the target density.
		Point.dpidensity = context.getResources().getDisplayMetrics().densityDpi;

		this.path = path;
		MFCInputStream stream = null;

		this.ensureContentIsLicensed = doEnsureContentIsLicensed;

		try {
			stream = new MFCInputStream(new BufferedInputStream(
					Environment.getFileInputStream(this.path), 256 * 1024));
			LoadProjectFromPPC(context, stream);
		} finally {

			// The stream is closed in finally, and a close failure is only logged, so it cannot
			// replace an exception thrown while loading.
			if (stream != null) {
				try {
					stream.close();

				} catch (Exception e) {
					Debug.log("Exception caught: " + e.toString() + "\n"
							+ DebugMessenger.getStackTrace(e));
				}

				stream = null;
			}
		}
	}

	protected void LoadProjectFromPPC(Context context, MFCInputStream stream)
			throws Exception {
		this.context = context;
		Point.dpidensity = context.getResources().getDisplayMetrics().densityDpi;
		path = path;
		try {
			// Every read below must follow the file layout exactly; one wrong version check shifts
			// all later fields to the wrong offsets.
			String id = stream.readString();
			// The first string must equal the expected identifier; otherwise the file is rejected
			// before anything else is read.
			if (!id.equals("CreativeAudit")) {
				throw new Exception("Not a project");
			}

			version = stream.readInt();
			// Example: version 101 is rejected, while version 100 loads.
			if (version > CURRENT_VERSION) {
				throw new Exception(
						"The project was created by a newer version.");
			}

			unique = stream.readInt();
			title = stream.readString();
			// These strings are read only to advance past them; their values are discarded.
			stream.readString();
			stream.readString();
			stream.readString();
			stream.readString();
			if (version >= 9) {
				stream.readString();
			}
			createdTime = stream.readTimeStamp();
			savedTime = stream.readTimeStamp();
			// The checks follow the file layout, not ascending version order: revision (16 and
			// later) comes before an int present from version 15.
			if (version >= 16) {
				revision = stream.readInt();
			}
			if (version >= 15) {
				stream.readInt();
			}
			if (version >= 2) {
				writeOnce = stream.readBool();
			}
			if (version >= 40) {
				cantDelete = stream.readBool();
			}
			if (version >= 2) {
				startMenu = stream.readBool();
			}
			// startMenu is still read from version 2 files to keep the stream aligned, but it is
			// forced off below version 31; for example, version 30 reads the flag and then clears
			// it.
			if (version < 31) {
				startMenu = false;
			}
			if (version >= 29) {
				stream.readBool();  // not used
			}
			// Version 41 added four flags, read in this order.
			if (version >= 41) {
				alwaysUnitID = stream.readBool();
			}
			if (version >= 41) {
				sessionLoop = stream.readBool();
			}
			if (version >= 41) {
				columnCaptions = stream.readBool();
			}
			if (version >= 41) {
				autoScroll = stream.readBool();
			}
			// alertSound keeps its true default for files before version 42.
			if (version >= 42){
				alertSound = stream.readBool();
			}
			if (version >= 20) {
				sessionName = stream.readString();
			}

			//
			// Colours
			//
			// 32bit ARGB Background Color
			// 32bit ARGB Caption Color
			// 32bit ARGB Page Title Color
			// Set default values
			int defaultColor = 0xFF000000;
			// Defaults for files before version 17: a black title colour, Tahoma fonts, a footer
			// size of 12 and a title size of 19.
			int headerColor = defaultColor;
			String footerFontName = "Tahoma";
			String pageTitleFontName = "Tahoma";
			float fFooterTextSize = 12;
			float fPageTitleTextSize = 19;
			if (version >= 17) {

				backgroundColour = stream.readColour();
				captionColour = stream.readColour();
				headerColor = stream.readColour();

				//
				//  Fonts: <font name><integer size> for footer, then page title
				//
				footerFontName = stream.readString();
				// Sizes are stored as integers and widened to float here.
				fFooterTextSize = stream.readInt();

				pageTitleFontName = stream.readString();
				fPageTitleTextSize = stream.readInt();

				// header image
				backgroundImage = deserializeImage(context, stream, true);

				// footer image
				sideImage = deserializeImage(context, stream, false);
			}

			// Falls back to the bundled header drawable when the file has no header image or
			// predates version 17, so the styling calls below have an image to work on.
			if (backgroundImage == null) {
				backgroundImage = (BitmapDrawable) context
						.getResources().getDrawable(R.drawable.header);
				backgroundImage.setBounds(0, 0,
						backgroundImage.getMinimumWidth(),
						backgroundImage.getMinimumHeight());

			}

			backgroundImage.setGravity(123);
			backgroundImage.setTileModeXY(Shader.TileMode.MIRROR,
					Shader.TileMode.CLAMP);

			// The side image may be absent, and then it stays null.
			if (sideImage != null) {
				sideImage.setGravity(59);
				sideImage.setTileModeXY(Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
			}

			// adjust text sizes
			final float float_adjust_factor= 1.1f;
			// Example: the default sizes 19 and 12 become 20.9 and 13.2.
			fPageTitleTextSize *= float_adjust_factor;
			fFooterTextSize *=float_adjust_factor;

			titlePaint.setTypeface(Typeface.create(pageTitleFontName,
					Typeface.BOLD));
			titlePaint.setTextSize(fPageTitleTextSize);
			titlePaint.setColor(headerColor);
			titlePaint.setAntiAlias(true);

			fontNormal.setTypeface(Typeface.create(footerFontName,
					Typeface.NORMAL));
			fontNormal.setTextSize(fFooterTextSize);
			fontNormal.setAntiAlias(true);

			fontBold.setTypeface(Typeface.create(footerFontName, Typeface.BOLD));
			fontBold.setTextSize(fFooterTextSize);
			fontBold.setAntiAlias(true);

			// The DPI paints first copy every setting from the plain paints, so only their text
			// size differs.
			fontNormalDPI.set(fontNormal);
			fontBoldDPI.set(fontBold);
			// If Point.dpi throws, the error is logged and the DPI paints keep the unscaled footer
			// size.
			try {
				fontNormalDPI.setTextSize(Point.dpi(fFooterTextSize));
				fontBoldDPI.setTextSize(Point.dpi(fFooterTextSize));
			} catch (Exception e) {
                Debug.log("BaseProject::LoadFromPPC - Likely to occur when running without a context. Is this a unit test instance? Exception: " + e.getLocalizedMessage());
			}

			

			// Only version 100 files carry the property bag; saveKmlData must run after properties
			// is assigned, because it reads the KML entries from it.
			if (version >= 100) {
				properties = stream.readPropertyBag(true);
				designerVersion = properties.getString("designer_version", "");
				saveKmlData(); // extract data if necessary
			} else {
				properties = new VariantMap();
			}

			
			// Pages are read only for Project instances: pages first, then template pages.
			if (this instanceof Project) {
				int pageCount = stream.readCount();
				for (int i = 0; i < pageCount; i++) {
					Page page = new Page((Project) this, stream);
					pages.add(page);
					page = null;
				}

				// read template pages
				try {
					// Any failure while reading template pages is ignored, so the project still
					// loads with whatever template pages were added before it.
					pageCount = stream.readCount();
					for (int i = 0; i < pageCount; i++) {
						Page page = new Page((Project) this, stream);
						templatePages.add(page);
						page = null;
					}
				} catch (Exception ex) {
				}
			}

		} finally {
			if (stream != null) {
				try {
					stream.close();

				} catch (Exception e) {
					Debug.log("Exception caught: " + e.toString() + "\n"
							+ DebugMessenger.getStackTrace(e));
				}

				stream = null;
			}
		}

		// Indexing runs after the stream is closed; unnamed points other than LayoutPoint end up
		// only in byUnique.
		if (this instanceof Project) {
			for (Page page : pages) {
				for (Point point : page.points) {
					byUnique.put(point.unique, point);
					if (point.name.length() > 0) {
						byName.put(
								LowercaseStringCache.LowercaseOf(point.name),
								point);
						// byType holds one point per lowercase class name: the last named point of
						// that class.
						byType.put(LowercaseStringCache.LowercaseOf(point
								.getClass().getSimpleName()), point);
					} else if (point instanceof LayoutPoint) {
						LayoutPoint layoutPoint = (LayoutPoint) point;
						layoutsByContents.put(
								LowercaseStringCache.LowercaseOf(layoutPoint
										.getLabelText()), point);
					}

				}
			}
			// Second pass, so every point is indexed before any point's init runs.
			for (Page page : pages) {
				for (Point point : page.points) {
					point.init();
				}
			}
		}
	}

	/**
	 * Destination folder for extracted KML, with a trailing slash so a file name can be appended
	 * directly.
	 */
	private String kmlDir() {
		return Environment.getExternalDocumentsDirectory().getAbsolutePath()
				+ "/";
	}

	/**
	 * Copies the kml.data property to the documents directory under the file name from kml.path,
	 * unless an up-to-date copy already exists. kmlPath is set only when the file is there
	 * afterwards.
	 */
	private void saveKmlData() {

		String kmlSourcePath = this.properties.getString("kml.path");

		if ((kmlSourcePath == null) || (kmlSourcePath.length() == 0)) {
			return;
		}

		String destinationPath = String.format("%s%s", kmlDir(),
				FilenameUtils.getName(kmlSourcePath));

		File desFile = null;
		boolean alreadyExtracted = false;
		String realKmlPath = null;

		desFile = new File(destinationPath);

		// Example: a KML file modified after, or at the same time as, the project file counts as
		// extracted, while an older one is rewritten. A project file whose lastModified is 0, as
		// for a missing file, never counts.
		if (desFile.exists()) {

			Date desMod = new Date(desFile.lastModified());
			File projectFile = new File(path);

			Date projMod = new Date(projectFile.lastModified());

			alreadyExtracted = !desMod.before(projMod)
					&& (projectFile.lastModified() != 0);
		}

		boolean shouldExtractKmlData = !alreadyExtracted;

		Value kmlData = this.properties.get("kml.data");

		// With no kml.data entry and no current copy, nothing is written and kmlPath stays unset.
		if (shouldExtractKmlData && (kmlData != null)) {
			if (desFile != null) {
				desFile.delete();
			}
			InputStreamExtensions.writeInputStreamToFile(destinationPath,
					kmlData.getFileData());
			// kmlPath is set only if the written file actually exists afterwards.
			realKmlPath = new File(destinationPath).exists() ? destinationPath
					: null;

		} else if (alreadyExtracted) {
			realKmlPath = desFile.getPath();
		}

		if (realKmlPath != null) {
			kmlPath = destinationPath;
		}
	}

	/**
	 * Returns null until saveKmlData has found or written a KML file.
	 */
	public String kmlPath() {
		return kmlPath;
	}
}
