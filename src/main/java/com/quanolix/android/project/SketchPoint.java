/*
 * Defines a form field that lets the user draw freehand strokes and simple shapes over an optional
 * background image, with an eraser that cuts strokes apart. The field's settings and any embedded
 * image are read from the project stream when the field is built. createView then makes a Control
 * that loads the stored value. Touches are turned into Stroke point lists in sketch coordinates,
 * and save() serialises those lists back into a byte-array Value. hide and ensureValueIsSaved
 * write the Control's strokes back, and writeSketchImageToFile renders a value into a JPEG through
 * a temporary offscreen Control.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quanolix.android.Application;
import com.quanolix.android.Geometry;
import com.quanolix.android.Geometry.Size;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.MFCOutputStream;
import com.quanolix.android.SmartScrollView;
import com.quanolix.android.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import net.garronor.iomobile.mda.R;

/**
 * Sketch field whose value is a list of coloured polylines in unscaled sketch coordinates; the
 * outer class owns configuration and image loading, while the inner Control owns the strokes being
 * edited.
 */
public class SketchPoint extends Point
{
	
	/**
	 * Maps a palette index to a colour, where -1 is the eraser and yields white; any index outside
	 * -1..8 throws from the array lookup.
	 */
	private int colourForPaletteIndex(int index)
	{
		if (index == -1)
			return Color.WHITE;
		return colours[index];
	}
	
	/**
	 * Height of the default sketch area in lines; getOutputSize multiplies it by
	 * SKETCH_POINT_LINE_HEIGHT when no size or image is available.
	 */
	private int size = 2;
	private int canUserClearSketch = 1;
	private int palette = 1;
	private int shapeToolSetting = 0;
	/**
	 * Name of another point whose file data supplies the background; an empty string means there
	 * is no linked image source.
	 */
	private String imageSource = "";
	/**
	 * Image embedded in the project stream; loadImage falls back to it before trying the linked
	 * source.
	 */
	private Bitmap fixedImage = null;
	/**
	 * Background actually drawn, either fixedImage or the decoded source image, possibly scaled
	 * down by loadImage.
	 */
	private Bitmap imageSourceImage = null;
	private Control control = null;
	/**
	 * Explicit output size read from newer project versions; when empty, getOutputSize derives a
	 * size from the image or the screen.
	 */
	private Size dimensions = new Size();
	/**
	 * Smaller of the display width and height, captured in the constructor and used for the
	 * default output width.
	 */
	private int smallerScreenDimension = 0;
	
	static final int SKETCH_POINT_LINE_HEIGHT = 32;
	static final int SKETCH_POINT_LINE_WIDTH = 220;
	static final int SKETCH_POINT_MARGIN = SKETCH_POINT_LINE_HEIGHT;
	/**
	 * Upper bounds that image-derived output sizes are scaled to fit within; they do not apply to
	 * explicit dimensions or the screen-based default.
	 */
	static final int SKETCH_POINT_MAX_WIDTH = 1600;
	static final int SKETCH_POINT_MAX_HEIGHT = 1200;
	/**
	 * Eraser half-width in screen pixels; processEraserStroke divides it by the view scale so
	 * erasing covers the same on-screen width at any zoom.
	 */
	static final float SKETCH_POINT_ERASER_RADIUS = 16.0f;
	/**
	 * Distance in sketch units by which each eraser segment is lengthened at both ends, so that
	 * segments meeting the eraser exactly at a sample point are still caught.
	 */
	static final float SKETCH_POINT_ERASE_EXTENSION = 1.5f;
	
	/**
	 * Nine-entry colour table; stroke colour values are indices into it, so every stored colour
	 * must lie in 0..8, and both loaders enforce that.
	 */
	static private final int[] colours = new int[]
	{
		Color.rgb(0x00, 0x00, 0x00),
		Color.rgb(0xff, 0x00, 0x00),
		Color.rgb(0x00, 0x80, 0x00),
		Color.rgb(0x00, 0x00, 0xff),
		Color.rgb(0xff, 0xff, 0x00),
		Color.rgb(0xff, 0x00, 0xff),
		Color.rgb(0x00, 0xff, 0xff),
		Color.rgb(0x80, 0x80, 0x80),
		Color.rgb(0xff, 0xff, 0xff),
	};

	public enum ShapeTypes { Line, Rectangle, Ellipse } ;
	
	/**
	 * Shape being dragged out with a shape tool; it holds the two drag corners and is converted
	 * into an ordinary Stroke when the touch ends.
	 */
	private class ShapeStroke {
		public android.graphics.Point startPoint;
		public android.graphics.Point endPoint;
		public int colour = 0;
		public int shapeType = ShapeTypes.Line.ordinal();
		
		/**
		 * Draws the in-progress shape in view pixels by multiplying both corners by scale; nothing
		 * is drawn until both corners are set, which happens only after the first move event.
		 */
		public void drawShapeToCanvas(float scale, Canvas canvas)
		{
			Paint paint = new Paint();
			paint.setColor(colourForPaletteIndex(colour));
			paint.setStrokeWidth(3.0f);
			paint.setStyle(Paint.Style.STROKE);
			
			if (startPoint == null || endPoint == null)
				return;
			
			float x1 = startPoint.x * scale + 0.0f;
			float y1 = startPoint.y * scale + 0.0f;
			float x2 = endPoint.x * scale + 0.0f;
			float y2 = endPoint.y * scale + 0.0f;
			
			RectF bounds = new RectF(x1, y1, x2, y2);

			
			// shapeType is an ordinal of ShapeTypes, set from the tool index minus one, so tools
			// 1, 2 and 3 give Line, Rectangle and Ellipse.
			switch(ShapeTypes.values()[shapeType])
			{
			case Line:
				canvas.drawLine(x1, y1, x2, y2, paint);
				break;
			case Rectangle:
				canvas.drawRect(bounds, paint);
				break;
			case Ellipse:
				canvas.drawOval(bounds, paint);
				break;
			}
		}

		
		/**
		 * Four corners of the axis-aligned box spanned by the drag, independent of which direction
		 * the user dragged.
		 */
		class GestureRectangle {
			public android.graphics.Point topLeft = new android.graphics.Point();
			public android.graphics.Point topRight = new android.graphics.Point();
			public android.graphics.Point bottomLeft = new android.graphics.Point();
			public android.graphics.Point bottomRight = new android.graphics.Point();
		}
		
		/**
		 * Normalises the two drag corners so top-left has the smaller x and y; for example start
		 * (50,10) and end (20,40) give topLeft (20,10) and bottomRight (50,40).
		 */
		public GestureRectangle getPointsForGestureRectangle()
		{
			GestureRectangle r = new GestureRectangle();
			
			if (startPoint.x <= endPoint.x ) {
				r.topLeft.x = startPoint.x;
				r.bottomLeft.x = startPoint.x;
				r.topRight.x = endPoint.x;
				r.bottomRight.x = endPoint.x;
			}
			else 
			{
				r.topLeft.x = endPoint.x;
				r.bottomLeft.x = endPoint.x;
				r.topRight.x = startPoint.x;
				r.bottomRight.x = startPoint.x;
			}
			
			if (startPoint.y <= endPoint.y) {
				r.topLeft.y = startPoint.y;
				r.topRight.y = startPoint.y;
				r.bottomLeft.y = endPoint.y;
				r.bottomRight.y = endPoint.y;
			}
			else // startPoint.y > endPoint.y
			{
				r.topLeft.y = endPoint.y;
				r.topRight.y = endPoint.y;
				r.bottomLeft.y = startPoint.y;
				r.bottomRight.y = startPoint.y;
			}
			return r;
		}

		/**
		 * Converts the shape into a point list in sketch coordinates that a Stroke can hold; the
		 * scale argument is not used because both corners are already stored unscaled.
		 */
		public ArrayList<android.graphics.Point> pointsFromShape(float scale)
		{
		ArrayList<android.graphics.Point> mutablePointsFromGesture;  // arry of points representing the shape
		
		mutablePointsFromGesture = new ArrayList<android.graphics.Point>();
		
			// Calculate the smallest rect required to hold the gesture
			GestureRectangle pointsForRectFromGesture = getPointsForGestureRectangle(); 
				
			switch(ShapeTypes.values()[shapeType])
			{
				case Line:
					mutablePointsFromGesture.add(startPoint);
					mutablePointsFromGesture.add(endPoint);
					break;
				
				// Walks the box corners clockwise and repeats topLeft at the end, so the closing
				// side becomes the fifth point's segment.
				case Rectangle:                // draw the rectangle - there has to be a better way ...
					mutablePointsFromGesture.add(pointsForRectFromGesture.topLeft);
					mutablePointsFromGesture.add(pointsForRectFromGesture.topRight);
					mutablePointsFromGesture.add(pointsForRectFromGesture.bottomRight); 
					mutablePointsFromGesture.add(pointsForRectFromGesture.bottomLeft); 
					mutablePointsFromGesture.add(pointsForRectFromGesture.topLeft); 
					break;
				
				// Samples the ellipse inscribed in the box around its centre (left + a, top + b),
				// where a and b are the half-width and half-height.
				case Ellipse:                 // there has to be a better way ....
					float height = pointsForRectFromGesture.bottomRight.y - pointsForRectFromGesture.topRight.y;
					float width = pointsForRectFromGesture.topRight.x - pointsForRectFromGesture.topLeft.x; 
					float a = width / 2.0f;
					float b = height / 2.0f;
					float x = a + pointsForRectFromGesture.topLeft.x;
					float y = b + pointsForRectFromGesture.topRight.y;
					// Angular step of pi/30, or six degrees; with sin negated the samples start at
					// the rightmost point and move upward first on screen.
					float hf = (float) Math.PI / 30.0f;
					for(float f = 0.0f; f <= 2 * (float) Math.PI; f += hf)         
					{
						float pointX = (float)Math.cos(f)*a;
						float pointY = -b*(float)Math.sin(f);
						android.graphics.Point pt = new android.graphics.Point((int)(pointX + x), (int)(pointY + y));
						mutablePointsFromGesture.add(pt);
					}
					break;
				default:
					mutablePointsFromGesture = null;
			}
			return mutablePointsFromGesture; 
		}
		
	};
	
	/**
	 * Freehand polyline with a colour index; a negative colour marks an eraser stroke that is
	 * never kept in the strokes list.
	 */
	private class Stroke
	{
		/**
		 * Points are in unscaled sketch coordinates, the same units that save writes and load
		 * reads.
		 */
		public final ArrayList<android.graphics.Point> points = new ArrayList<android.graphics.Point>();
		public int colour = 0;
		/**
		 * Cached array for Canvas.drawLines; it is built for whatever scale is passed first and
		 * does not record that scale, so it must be cleared when the scale changes.
		 */
		public float[] segs = null;

		public Stroke()
		{
		}

		/**
		 * Adding a point invalidates the cached segments so the next draw rebuilds them.
		 */
		public void add(int x, int y)
		{
			segs = null;
			points.add(new android.graphics.Point(x, y));
		}

		public void clearSegs()
		{
			segs = null;
		}

		/**
		 * Builds (n - 1) segments of four floats each, repeating every interior point as the end
		 * of one segment and the start of the next, and offsets everything by 1 for the view
		 * border.
		 */
		public float[] getSegs(float scale)
		{
			if (segs == null)
			{
				// A stroke with a single point gets a zero-length array and draws nothing.
				segs = new float[(points.size() - 1) * 4];
				if (segs.length > 0)
				{
					android.graphics.Point last = null;
					int i = 0;

					for (android.graphics.Point point : points)
					{
						// When i is a multiple of 4 and a previous point exists, a new segment
						// starts and must begin at that point; for points A, B, C the array
						// becomes A,B then B,C, eight floats in all.
						if (((i & 3) == 0) && (last != null))
						{
							segs[i++] = 0 + 1 + last.x * scale;
							segs[i++] = 0 + 1 + last.y * scale;
						}

						segs[i++] = 0 + 1 + point.x * scale;
						segs[i++] = 0 + 1 + point.y * scale;

						last = point;
					}
				}
			}
			return segs;
		}
	}

	/**
	 * Reads the field's settings in the exact order they were written; each later field is read
	 * only when the project version is high enough to contain it.
	 */
	public SketchPoint(Project project, MFCInputStream in) throws Exception
	{
		super(project, in);

		// Stored into the line-count field, which sizes the default sketch area.
		size = in.readInt();

		if (project.version >= 43)
		{
			dimensions.width = in.readInt();
			dimensions.height = in.readInt();
		}

		canUserClearSketch = in.readInt();

		palette = in.readInt();

		if (project.version >= 32)
		{
			imageSource = in.readString();
		}

		if (project.version >= 14)
		{
			int n = in.readCount();
			if (n > 0)
			{
				byte[] b = new byte[n];
				// A short read means the embedded image bytes are truncated, so construction fails
				// instead of decoding a partial image.
				if (n != in.read(b))
					throw new EOFException();
				fixedImage = BitmapFactory.decodeByteArray(b, 0, b.length);
				imageSourceImage = fixedImage;
			}
		}

		// Get the smaller screen dimension
		WindowManager manager = (WindowManager) 
				Application.instance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		
		Display display = manager.getDefaultDisplay(); 
		// The default output width depends on this value, so a sketch with no size or image gets
		// the same width on either device orientation.
		smallerScreenDimension = Math.min(display.getWidth(), display.getHeight());
		
		// 0 hides the tool row and 1 shows free form plus the three shape tools; the Control
		// constructor turns this into toolCount.
		shapeToolSetting = this.properties.getInt("shapetoolsetting", 0);
	}

	/**
	 * Registers this field as dependent on its image source point so onDep runs when that point
	 * changes.
	 */
	@Override
	public void init()
	{
		super.init();

		if (imageSource.length() > 0)
		{
			Point point = project.findPoint(imageSource);
			if (point != null)
				point.addDep(this);
		}
	}

	/**
	 * The Control is updated only when setValueInternal reports a change; it is used directly, so
	 * it must already have been created by createView.
	 */
	public void setValue(Value value)
	{
		if (super.setValueInternal(value))
		{
			control.setValue(value);
			control.loadBackground();
		}
	}

	/**
	 * Reloads and redraws the background when the point named by imageSource changes; the name
	 * match ignores case.
	 */
	public void onDep(Point changed)
	{
		if ((changed != null) && (imageSource.length() > 0))
		{
			if (changed.name.equalsIgnoreCase(imageSource))
			{
				loadImage();
				control.invalidate();
			}
		}
	}

	/**
	 * Adds the drawing Control centred in the base view and loads the current value into it.
	 */
	public View createView(Context context)
	{
		super.createView(context);

		control = new Control(context);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
		view.addView(control, params);

		// Returning false leaves the event unconsumed, so the Control's own onTouchEvent still
		// handles drawing after the keyboard is hidden.
		control.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent e)
			{
				hideIME();
				return false;
			}
		});

		control.setValue(value);
		control.loadBackground();

		return view;
	}

	/**
	 * The background is reloaded every time the field is shown, so changes to the source point
	 * made while it was hidden are picked up.
	 */
	public void show()
	{
		super.show();
		loadImage();
	}

	/**
	 * Persists the strokes from the Control on hide unless the project is read-only.
	 */
	public void hide()
	{
		super.hide();
		if ((control != null) && !project.readOnly)
			setValueInternal(control.save());
	}

	/**
	 * Drops the Control so later hide, ensureValueIsSaved and loadImage calls skip their view
	 * work.
	 */
	public void destroyView()
	{
		super.destroyView();
		control = null;
	}

	/**
	 * Chooses the sketch's coordinate space: explicit dimensions first, then the background image
	 * size, then the linked camera point's photo size, then a default based on the screen.
	 */
	public Size getOutputSize()
	{
		Size size = new Size(dimensions);
		// The copy lets the fallbacks change the size without altering the stored dimensions.
		if (size.isEmpty())
		{
			if (imageSourceImage != null)
			{
				size.width = imageSourceImage.getWidth();
				size.height = imageSourceImage.getHeight();
			}
			else if ((imageSource != null) && (imageSource.length() > 0))
			{
				Point point = project.findPoint(imageSource);
				if (point instanceof FileCameraPoint)
				{
					FileCameraPoint fcp = (FileCameraPoint) point;

					size.width = fcp.getPhotoWidth();
					size.height = fcp.getPhotoHeight();
				}
			}

			if (size.isEmpty())
			{
				// No image specified - default to the smaller screen dimension less the margin,
				// and a height of one line per unit of size

				size.width = smallerScreenDimension - SKETCH_POINT_MARGIN;
				// For example, a smaller screen dimension of 720 with size 2 gives 720 - 32 = 688
				// wide by 2 * 32 = 64 high.
				size.height = this.size * SKETCH_POINT_LINE_HEIGHT;
			}
			else
			{
				// Only sizes taken from an image are fitted into the 1600 by 1200 limit.
				size = Geometry.SizeScaledToFitInSize(size, new Size(SKETCH_POINT_MAX_WIDTH, SKETCH_POINT_MAX_HEIGHT));
			}
		}
		return size;
	}

	/**
	 * Pushes unsaved Control edits into the field value even when the project is read-only, unlike
	 * hide.
	 */
	@Override
	public void ensureValueIsSaved()
	{
		if (control != null)
			setValueInternal(control.save());
	}

	/**
	 * Renders the value to a JPEG named after the field, records the file in files and returns
	 * only its file name.
	 */
	@Override
	public String getOutputString(Value value, File cameraDir, int fileno, ArrayList<File> files) throws FileNotFoundException,
			IOException
	{
		File file = getFileOutputString(name + ".jpg", cameraDir, fileno); 
		writeSketchImageToFile(value, file);
		files.add(file);
		return file.getName();
	}

	/**
	 * Builds a bitmap at the output size and draws a fresh offscreen Control into it, so the
	 * on-screen Control and its scale are left untouched.
	 */
	public void writeSketchImageToFile(Value value, File file) throws FileNotFoundException, IOException
	{
		Size size = getOutputSize();

		// ARGB_8888 bitmap at full output size, so a 1600 by 1200 sketch allocates about 7.7 MB
		// before compression.
		Bitmap resultBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(resultBitmap);

		Control control = new Control(Application.instance().getApplicationContext());
		control.setValue(value);
		// With UNSPECIFIED specs onMeasure applies no bounds, so the page is fitted into its own
		// size and strokes are drawn at their stored coordinates.
		control.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		control.draw(canvas);

		FileOutputStream fileStream = new FileOutputStream(file); 
		
		// JPEG at quality 75; the stream is closed only after compress returns.
		resultBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileStream);

		fileStream.close();
	}

	/**
	 * Resolves the background image, preferring decoded data from the linked source point and
	 * falling back to the embedded image.
	 */
	private void loadImage()
	{
		// Reset first, so a source that has no file data leaves the embedded image in use.
		imageSourceImage = fixedImage;

		if (imageSource.length() > 0)
		{
			Point point = project.findPoint(imageSource);
			if (point != null)
			{
				InputStream s = point.value.getFileData();
				if (s != null)
				{
					try
					{
						// An exception during decoding is ignored and keeps the embedded image; a
						// null result from decodeStream replaces it with null.
						imageSourceImage = BitmapFactory.decodeStream(s);
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		// Images larger than the output size are scaled down once here, so onDraw only has to fit
		// an already reduced bitmap.
		if (imageSourceImage != null)
		{
			Size size = new Size(imageSourceImage.getWidth(), imageSourceImage.getHeight());
			Size destSize = getOutputSize();
			// When dimensions are empty, destSize comes from getOutputSize using this same image,
			// so the comparison is against a size derived from the image itself.
			if ((size.width > destSize.width) || (size.height > destSize.height))
			{
				size = Geometry.SizeScaledToFitInSize(size, destSize);
				imageSourceImage = Bitmap.createScaledBitmap(imageSourceImage, size.width, size.height, true);
			}
		}

		if (control != null)
			control.loadBackground();
	}

	/**
	 * On-screen editor that owns the strokes, draws them over the background, shows the colour and
	 * tool rows below the sketch area, and turns touches into strokes, shapes and erasures.
	 */
	private class Control extends View implements SmartScrollView.Child
	{
		/**
		 * Strokes being edited, in sketch coordinates; this list is replaced by load and rebuilt
		 * by processEraserStroke.
		 */
		private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
		private final Paint imagePaint = new Paint();
		private final Paint linePaint = new Paint();
		private final Paint fillPaint = new Paint();
		private final Paint selPaint = new Paint();
		private final Paint selectionLight = new Paint();
		private final Paint selectionDark = new Paint();
		/**
		 * Height of each palette row; the colour row and the tool row each take one PALETTE_HEIGHT
		 * band at the bottom of the view.
		 */
		private final int PALETTE_HEIGHT = Point.dpi(16);
		private final int ERASER_BACKGROUND_COLOUR = Color.rgb(0xed, 0xed, 0xed);
		/**
		 * View pixels per sketch unit, set in onMeasure; touch coordinates are divided by it and
		 * drawing multiplies by it.
		 */
		private float scale = 1.0f;
		/**
		 * Selected colour index, where -1 means the eraser.
		 */
		private int selected = 0;
		/**
		 * Last palette hit; -1 after a drawing touch and Integer.MIN_VALUE when the touch missed
		 * the colour row.
		 */
		private int clicked = -1;
		private boolean dragging = false;
		private int dragPointer = 0;
		private PointF dragStart = null;
		/**
		 * Freehand stroke currently being dragged, or null when none is in progress.
		 */
		private Stroke stroke = null;
		/**
		 * Number of real colours shown, derived from the palette setting; the eraser cell is
		 * counted separately by paletteColourCount.
		 */
		private int colourCount = 1;
		private Rect sketchRect = new Rect();
		private Drawable eraserIcon = null;
		private Rect eraserIconBounds = new Rect();
		private Rect paletteRect = new Rect();
		private Rect imageSourceImageRect = new Rect();
		private RectF rect = new RectF();
		/**
		 * 0 is free form and 1 to 3 are the shape tools, matching the order of shapeToolImages.
		 */
		private int selectedToolIndex;
		/**
		 * A count of 1 means only free form is available, and then the tool row is hidden.
		 */
		private int toolCount = 1;
		private ShapeStroke shapeStroke = null;
		private boolean usingShapeTool;
		private int[] shapeToolImages = { 
										 R.drawable.tool_free_form, 
										 R.drawable.tool_line, 
										 R.drawable.tool_rectangle, 
										 R.drawable.tool_circle 
										};

		/**
		 * One straight piece of a stroke used while erasing, with float ends so cut points need
		 * not lie on whole units.
		 */
		class MiniStrokeSegment {
			public PointF start = new PointF();
			public PointF finish  = new PointF();
			public int colour = 0;
		}
		

		/**
		 * Maps palette settings 0 to 3 onto 1, 4, 8 or 9 colours, with 4 for any other value.
		 */
		public Control(Context context)
		{
			super(context);

			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2.0f);
			fillPaint.setStyle(Paint.Style.FILL);
			selPaint.setStyle(Paint.Style.STROKE);
			selectionLight.setStyle(Paint.Style.STROKE);
			selectionLight.setColor(Color.WHITE);
			selectionLight.setAlpha(128);
			selectionDark.setStyle(Paint.Style.STROKE);
			selectionDark.setColor(Color.BLACK);
			selectionDark.setAlpha(128);

			switch (SketchPoint.this.palette)
			{
			case 0:
				colourCount = 1;
				break;
			case 1:
				colourCount = 4;
				break;
			case 2:
				colourCount = 8;
				break;
			case 3:
				colourCount = 9;
				break;
			default:
				colourCount = 4;
				break;
			}
			
			// Any shape setting other than 0 or 1 leaves toolCount at its field default of 1,
			// which hides the tool row.
			switch (SketchPoint.this.shapeToolSetting)
			{
				case 0:
					toolCount = 1;    // only show none
					break;
				case 1:
					toolCount = 3 + 1;
					break;
			}
			
			eraserIcon = context.getResources().getDrawable(R.drawable.sketch_eraser);
		}

		/**
		 * Accepts either the binary form or the legacy text form; parse errors are ignored, which
		 * can leave only the strokes read before the failure.
		 */
		public void setValue(Value value)
		{
			try
			{
				if (value.is(Value.Type.ByteArray))
					load(value.getByteArray());
				else
					load(value.toString());
			}
			catch (Exception e)
			{
			}
			loadBackground();
		}

		/**
		 * Binary form: stroke count, then for each stroke a colour index and point count followed
		 * by x,y int pairs; the trailing size written by save is not read here.
		 */
		private void load(byte[] buffer) throws Exception
		{
			strokes.clear();
			MFCInputStream in = new MFCInputStream(new ByteArrayInputStream(buffer));

			// readCount values of zero or less produce no strokes, so an empty buffer body loads
			// as an empty sketch.
			int strokeCount = in.readCount();
			while (strokeCount > 0)
			{
				Stroke stroke = new Stroke();
				// Colour indices outside the table are clamped into 0..8 rather than rejected.
				stroke.colour = in.readCount(); // colour index
				if (stroke.colour < 0)
					stroke.colour = 0;
				if (stroke.colour >= colours.length)
					stroke.colour = colours.length - 1;

				int count = in.readCount();
				while (count > 0)
				{
					stroke.add(in.readInt(), in.readInt()); // x, y
					count--;
				}
				strokes.add(stroke);

				strokeCount--;
			}
		}

		/**
		 * Text form: a digit colour where '1' to '9' map to indices 0 to 8 and '0' ends parsing,
		 * four hex digits of point count, then two hex digits each for x and y.
		 */
		private void load(String value) throws Exception
		{
			strokes.clear();
			if ((value == null) || (value.length() == 0))
				return;

			int length = value.length();
			int i = 0;
			while (i < length)
			{
				// For example, "1" "0002" "0A14" "1E28" gives colour 0 with points (10,20) and
				// (30,40).
				int c = (value.charAt(i++) - '0') - 1;
				if (c == -1)
					break;
				if ((c < 0) || (c >= colours.length))
					throw new Exception("Invalid sketch");
				if (length - i < 4)
					throw new Exception("Invalid sketch");
				// i advances by 4 inside substring, so the count digits are consumed in the same
				// step; counts above 10000 are rejected as invalid.
				int count = Integer.parseInt(value.substring(i, i += 4), 16);
				if ((count < 0) || (count > 10000))
					throw new Exception("Invalid sketch");
				Stroke stroke = new Stroke();
				stroke.colour = c;
				// The loop stops early if fewer than four characters remain, keeping any points
				// already read for that stroke.
				for (int j = 0; (j < count) && (length - i >= 4); j++)
				{
					int x = Integer.parseInt(value.substring(i, i += 2), 16);
					int y = Integer.parseInt(value.substring(i, i += 2), 16);
					stroke.add(x, y);
				}
				strokes.add(stroke);
			}
		}

		/**
		 * Resets the scale and clears every cached segment array before relayout, so onMeasure can
		 * set a new scale and the next draw rebuilds segments for it.
		 */
		public void loadBackground()
		{
			scale = 1.0f;
			for (Stroke stroke : strokes)
				stroke.clearSegs();
			requestLayout();
		}

		/**
		 * Serialises the strokes in the binary form read by load(byte[]), adding the output width
		 * and height at the end; with no strokes it returns an empty Value.
		 */
		Value save()
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Checked before writing, so an emptied sketch saves as an empty Value instead of a
			// zero-count buffer.
			if (strokes.size() == 0)
				return new Value();

			try
			{
				MFCOutputStream stream = new MFCOutputStream(out);
				stream.writeCount(strokes.size());

				for (Stroke stroke : strokes)
				{
					stream.writeCount(stroke.colour);
					stream.writeCount(stroke.points.size());
					for (android.graphics.Point point : stroke.points)
					{
						stream.writeInt(point.x);
						stream.writeInt(point.y);
					}
				}

				// getOutputSize here is the outer field's method, so the size written matches the
				// coordinate space of the points.
				Size size = getOutputSize();
				stream.writeInt(size.width);
				stream.writeInt(size.height);
				stream.flush();
				stream.close();
			}
			catch (Exception e)
			{
			}
			return Value.ByteArray(out.toByteArray());
		}

		/**
		 * Fits the output page into the space offered, reserving a border pixel on each side and
		 * one PALETTE_HEIGHT band per visible row, then derives scale from the fitted width.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			Size pageSize = getOutputSize();
			Size bounds = new Size(pageSize);

			// Only AT_MOST limits shrink the sketch; EXACTLY and UNSPECIFIED specs leave the full
			// page size as the bound.
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
				bounds.width = MeasureSpec.getSize(widthMeasureSpec) - 2;
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
			{
				bounds.height = MeasureSpec.getSize(heightMeasureSpec) - 2;
				if (showsPalette() && showsToolsPalette())
					bounds.height -= PALETTE_HEIGHT * 2;
				else if (showsPalette() || showsToolsPalette())
					bounds.height -= PALETTE_HEIGHT;
			}

			// Palette bands are subtracted before fitting, so the sketch itself is smaller and the
			// rows fit below it.
			Size size = Geometry.SizeScaledToFitInSize(pageSize, bounds);

			// For example, if the fitted width is 800 for a page 1600 wide, scale is 0.5 and a
			// stored x of 400 draws at 200 view pixels plus the border.
			scale = (float) size.width / (float) pageSize.width;

			// sketchRect is the drawable area inside the one-pixel border, and the background is
			// fitted into it in onDraw.
			sketchRect.top = 1;
			sketchRect.left = 1;
 			sketchRect.right = 1 + size.width; 
			sketchRect.bottom = 1 + size.height;

			// The palette bands are added back after fitting, so the measured height includes
			// them.
			if (showsPalette() && showsToolsPalette())
				size.height += PALETTE_HEIGHT * 2;
			else if (showsPalette() || showsToolsPalette())
				size.height += PALETTE_HEIGHT;
			
			setMeasuredDimension(size.width + 2, size.height + 2);
		}

		/**
		 * Paints in layers: white fill, background image, saved strokes, the shape being dragged,
		 * the colour row, the tool row, and finally the one-pixel outline.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.save();
			canvas.drawARGB(0xff, 0xff, 0xff, 0xff);

			// imageSourceImageRect is reused on each draw to avoid allocating a rect per frame.
			if (imageSourceImage != null)
			{
				// Scale the background image to fit the sketch area
				imageSourceImageRect.set(0, 0, imageSourceImage.getWidth(), imageSourceImage.getHeight());

				Rect boundsRect = Geometry.RectScaledToFitInRect(imageSourceImageRect, sketchRect);

				canvas.drawBitmap(imageSourceImage, imageSourceImageRect, boundsRect, imagePaint);
			}

			// The stroke width is set for each stroke because the same Paint is shared by all
			// strokes.
			for (Stroke stroke : strokes)
			{
				linePaint.setColor(colours[stroke.colour]);
				linePaint.setStrokeWidth(3.0f);
				canvas.drawLines(stroke.getSegs(scale), linePaint);
			}

			if ( shapeStroke != null) {
				shapeStroke.drawShapeToCanvas(scale, canvas);
			}
			
			// With canUserClearSketch set, the loop starts at -1 so the eraser cell is drawn;
			// rectForPaletteColour places it in the last slot.
			if (showsPalette())
			{
				int index = (canUserClearSketch > 0) ? -1 : 0;
				for (; index < colourCount; index++)
				{
					RectF rect = rectForPaletteColour(index);
					int colour = (index >= 0) ? colours[index] : ERASER_BACKGROUND_COLOUR;

					fillPaint.setColor(colour);
					canvas.drawRect(rect, fillPaint);

					if ((index < 0) && (eraserIcon != null))
					{
						eraserIconBounds.set(0, 0, eraserIcon.getIntrinsicWidth(), eraserIcon.getIntrinsicHeight());
						paletteRect.set((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
						Rect bounds = Geometry.RectScaledToFitInRect(eraserIconBounds, paletteRect);
						eraserIcon.setBounds(bounds);
						eraserIcon.draw(canvas);
					}

					Paint dark;
					Paint light;
					// The selected cell swaps the light and dark edge paints so it looks pressed
					// in.
					if (selected == index)
					{
						dark = selectionDark;
						light = selectionLight;
					}
					else
					{
						dark = selectionLight;
						light = selectionDark;
					}
					canvas.drawLine(rect.left, rect.bottom - 1, rect.left, rect.top, dark);
					canvas.drawLine(rect.left, rect.top, rect.right - 1, rect.top, dark);
					canvas.drawLine(rect.right - 1, rect.top + 1, rect.right - 1, rect.bottom - 1, light);
					canvas.drawLine(rect.right - 1, rect.bottom - 1, rect.left + 1, rect.bottom - 1, light);
				}
				
			}
			
			// Tool icons are reloaded from resources on every draw and fitted into each cell.
			if (showsToolsPalette())
			{
				for (int index = 0; index < toolCount; index++)
				{
					RectF rect = rectForPaletteTool(index);
					
					if (( selectedToolIndex ==  index) ) {  // selected
						fillPaint.setColor(Color.WHITE);
					}
					else
					{
						fillPaint.setColor(ERASER_BACKGROUND_COLOUR);
					}
					canvas.drawRect(rect, fillPaint);
					int imageId = shapeToolImages[index];
					Drawable toolIcon = SketchPoint.this.view.getContext().getResources().getDrawable(imageId);
					
					Rect oldRect = new Rect(0, 0, eraserIcon.getIntrinsicWidth(), eraserIcon.getIntrinsicHeight());
					Rect newRect = new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
					
					oldRect = Geometry.RectScaledToFitInRect(oldRect, newRect);
					
					toolIcon.setBounds(oldRect);
					toolIcon.draw(canvas);

					Paint dark;
					Paint light;
					if (selectedToolIndex == index)
					{
						dark = selectionDark;
						light = selectionLight;
					}
					else
					{
						dark = selectionLight;
						light = selectionDark;
					}
					canvas.drawLine(rect.left, rect.bottom - 1, rect.left, rect.top, dark);
					canvas.drawLine(rect.left, rect.top, rect.right - 1, rect.top, dark);
					canvas.drawLine(rect.right - 1, rect.top + 1, rect.right - 1, rect.bottom - 1, light);
					canvas.drawLine(rect.right - 1, rect.bottom - 1, rect.left + 1, rect.bottom - 1, light);
					
				}
			}
			
			// The outline is drawn last so strokes and palette fills cannot cover it.
			rect.set(1, 1, getWidth() - 1, getHeight() - 1);
			selPaint.setColor(Color.BLACK);
			canvas.drawRect(rect, selPaint);
			canvas.restore();
		}

		/**
		 * Handles one pointer: a down event either picks a colour or tool or starts a stroke or
		 * shape, moves extend it, and any other action finishes it.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (project.readOnly)
				return false;
			// During a drag, events whose first pointer is not the one that started the drag are
			// rejected.
			if (dragging && (event.getPointerId(0) != dragPointer))
				return false;

			boolean motionHandledByPaletteOrToolSelection = false;
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			float fx = event.getX();
			float fy = event.getY();
			// Converts view pixels to sketch units by removing the one-pixel border and dividing
			// by scale; at scale 0.5, fx 101 becomes x 200.
			int x = (int) ((fx - 1.0f) / scale);
			int y = (int) ((fy - 1.0f) / scale);
			// With both rows shown, colours occupy [height - 2 * PALETTE_HEIGHT, height -
			// PALETTE_HEIGHT) and tools the bottom band; with one row it takes the bottom band.
			if (action == MotionEvent.ACTION_DOWN)
			{
				// check if this touch down was on the palette or a tool
				if (showsPalette() && showsToolsPalette())
				{
					if (fy >= getHeight() - PALETTE_HEIGHT * 2 && fy < getHeight() - PALETTE_HEIGHT)
						motionHandledByPaletteOrToolSelection = true;
					else if (fy >= getHeight() - PALETTE_HEIGHT)
						motionHandledByPaletteOrToolSelection = true;
				}
				else if (showsPalette() || showsToolsPalette())
				{
					if (fy >= getHeight() - PALETTE_HEIGHT)
						motionHandledByPaletteOrToolSelection = true;
				}
				
				// if we are on the palette or a tool
				if (motionHandledByPaletteOrToolSelection)
				{
					if (showsPalette() && showsToolsPalette())
					{
						if (fy >= getHeight() - PALETTE_HEIGHT * 2 && fy < getHeight() - PALETTE_HEIGHT)  // palette
						{
							// A miss returns Integer.MIN_VALUE and leaves the current colour
							// unchanged.
							clicked = paletteColourForPoint(new PointF(fx, fy));
							if (clicked != Integer.MIN_VALUE)
								selected = clicked;
						}
						else if (fy >= getHeight() - PALETTE_HEIGHT)        // a tool
						{
							int tool = paletteToolForPoint(new PointF(fx, fy));    // ranges from 0 to whatever
							if (tool != Integer.MIN_VALUE)
								selectedToolIndex = tool;
						}
					}
					else if (fy >= getHeight() - PALETTE_HEIGHT)
					{
						if (showsPalette())   //  the palette	is visible
						{
							clicked = paletteColourForPoint(new PointF(fx, fy));
							if (clicked != Integer.MIN_VALUE)
								selected = clicked;
						}
						else if (showsToolsPalette())   //  a tool is showing
						{
							int tool = paletteToolForPoint(new PointF(fx, fy));
							if (tool != Integer.MIN_VALUE)
								selectedToolIndex = tool;
						}
					}
				}
				
				// we are not on the palette or a tool
				if (! motionHandledByPaletteOrToolSelection) {
					// Free-form touches start a new stroke with the current colour; an eraser
					// stroke is tracked but not added to strokes.
					if (selectedToolIndex == 0)
					{
						stroke = new Stroke();
						stroke.colour = selected;
						stroke.add(x, y);
						// Eraser strokes have colour -1, so only real colours are stored.
						if (selected >= 0) // Do not add the eraser stroke
							strokes.add(stroke);
						clicked = -1;
					}
					else
					{
						// Shape tools record only the start corner here; the end corner arrives
						// with the first move.
						shapeStroke = new ShapeStroke();
						// Tool 1 maps to Line, 2 to Rectangle and 3 to Ellipse.
						shapeStroke.shapeType = ( selectedToolIndex - 1) ;
						shapeStroke.colour = selected;
						
						
						shapeStroke.startPoint = new android.graphics.Point( x, y);
					}
				}
				dragging = true;
				dragPointer = event.getPointerId(0);

				// dragStart is kept only for clearable sketches and is dropped once the finger
				// moves more than 8 dp on either axis.
				if (canUserClearSketch > 0)
					dragStart = new PointF(fx, fy);
			}
			else if (action == MotionEvent.ACTION_MOVE)
			{
				// Once the finger has moved beyond the threshold on either axis, dragStart is
				// cleared for the rest of the gesture.
				if ((dragStart != null) && ((Math.abs(fx - dragStart.x) > Point.dpi(8)) || (Math.abs(fy
						- dragStart.y) > Point.dpi(8))))
				{
					dragStart = null;
				}

				// Clamp to the sketch area, excluding the palettes
				int limit = getHeight();
				// The clamp limit excludes the palette bands so a drag cannot draw into the colour
				// or tool rows.
				if (showsPalette() && showsToolsPalette())
					limit -= PALETTE_HEIGHT *2;
				else if (showsPalette() || showsToolsPalette())
					limit -= PALETTE_HEIGHT;
				
				// Clamping happens before conversion, so every point stays within the view width
				// and above the palette bands.
				if (fx < 0)
					fx = 0;
				if ((int) fx >= getWidth()) 
					fx = getWidth() - 1;
				if (fy < 0)
				{
					fy = 0;
				}
				if ((int) fy >= limit)  // height of the sketcher 
					fy = limit - 1;
				
				// Recomputed from the clamped pixels so stored points stay inside the sketch area.
				x = (int) ((fx - 1.0f) / scale);
				y = (int) ((fy - 1.0f) / scale);
				
				if (selectedToolIndex == 0) // freeform
				{
					if (stroke != null)
					{
						stroke.add(x, y);
						// For the eraser, the stroke holds the previous and current points; each
						// move erases along that one segment, then the older point is removed so
						// the stroke is left holding just the latest point.
						if (stroke.colour < 0)
						{
							if (canUserClearSketch > 0)
								processEraserStroke(stroke);
							// Removing the first point keeps the eraser stroke at one point
							// between moves, so the next move again forms a single segment.
							stroke.points.remove(0);
						}
					}
				}
				else // ( usingShape Tool)
				{
					if (shapeStroke != null)
					{
						shapeStroke.endPoint = new android.graphics.Point(x, y);
					}
				}
			}
			else
			{
				// Up, cancel and any other action end the gesture.
				if (selectedToolIndex == 0)
				{
					if (stroke != null)
					{
						// Coloured strokes of at most two points, such as a tap, are discarded.
						if ((stroke.points.size() <= 2) && (stroke.colour >= 0))
							strokes.remove(stroke);
						stroke = null;
					}
				}
				else if (shapeStroke != null)
				{
					// A shape is committed only if a move supplied its end corner, so a tap with a
					// shape tool adds nothing.
					if (shapeStroke.startPoint != null && shapeStroke.endPoint != null)
					{
						new Stroke();
						Stroke shape = new Stroke();
						shape.colour = selected;
						// The shape becomes an ordinary Stroke, so it is saved and erased like
						// freehand strokes.
						ArrayList<android.graphics.Point> arrayOfPoints = shapeStroke.pointsFromShape(scale);
						if (arrayOfPoints != null)
							for (android.graphics.Point p : arrayOfPoints) {
								shape.add(p.x, p.y);
							}

						// With the eraser selected, the shape's outline is used as an eraser path
						// instead of being stored.
						if (selected >= 0) 
							strokes.add(shape);
						else
							processEraserStroke(shape);
					}
					shapeStroke = null;
				}
				dragging = false;
			}
			invalidate();

			return true;
		}

		/**
		 * Reports true only for read-only projects, where onTouchEvent also declines every event.
		 */
		public boolean shouldScroll()
		{
			return project.readOnly;
		}

		/**
		 * Size of the view in its own coordinates, with the origin at 0,0.
		 */
		private RectF getBounds()
		{
			return new RectF(0, 0, getRight() - getLeft(), getBottom() - getTop());
		}

		/**
		 * Splits the colour row evenly across the inner width and rounds each edge; an index of
		 * -1, the eraser, is placed in the last slot.
		 */
		private RectF rectForPaletteColour(int index)
		{
			int count = paletteColourCount();
			// The eraser is drawn in the last cell even though its index is -1.
			if (index < 0)
				index = count - 1;
			RectF bounds = getBounds();
			float top = bounds.bottom - PALETTE_HEIGHT;   
			float bottom = bounds.bottom - 1;
		
			// With the tool row visible, the colour row moves up by one band to sit above it.
			if ( showsToolsPalette()  ) {
				top = bounds.bottom - PALETTE_HEIGHT * 2;
				bottom = bounds.bottom - 1 - PALETTE_HEIGHT;
			}
			
			RectF r3 = new RectF(bounds.left + 1, top, bounds.right - 1, bottom);
			float w = r3.width();
			// For example, an inner width of 500 with 5 cells gives 100 each, so index 2 spans 201
			// to 301.
			float width = w / count;
			float l = Math.round(index * width + 1.0);
			float r = Math.round((index + 1) * width + 1.0);
			return new RectF(l, top, r, bottom);
		}
	
	
		/**
		 * Same even split as the colour row, but always in the bottom band and over toolCount
		 * cells.
		 */
		private RectF rectForPaletteTool(int index)
		{
			RectF bounds = getBounds();
			float top = bounds.bottom - PALETTE_HEIGHT;
			float bottom = bounds.bottom - 1;
			
			RectF r3 = new RectF(bounds.left + 1 , top, bounds.right - 1, bottom);
			float w = r3.width();
			float width = w / toolCount;
			float l = Math.round(index * width + 1.0);
			float r = Math.round((index + 1) * width + 1.0);
			return new RectF(l, top, r, bottom);
		}
		
		
		/**
		 * Colour cells plus one eraser cell when the user may clear the sketch.
		 */
		private int paletteColourCount()
		{
			int count = colourCount;
			if (canUserClearSketch > 0)
				count++;
			return count;
		}

		/**
		 * A single colour with no eraser needs no choice, so the row is hidden.
		 */
		private boolean showsPalette()
		{
			return paletteColourCount() > 1;
		}

		/**
		 * Only shown when more tools than free form are available.
		 */
		private boolean showsToolsPalette()
		{
			return (toolCount > 1);
		}

		
		/**
		 * Inverse of rectForPaletteColour: finds which cell x lies in, or Integer.MIN_VALUE if the
		 * point is outside the colour row.
		 */
		private int paletteColourForPoint(PointF p)
		{
			int index;
			int count = paletteColourCount();
		

			RectF bounds = getBounds();
			float top = bounds.bottom - PALETTE_HEIGHT;   
			float bottom = bounds.bottom - 1;
			
			if (showsToolsPalette()) {
				top = bounds.bottom - PALETTE_HEIGHT * 2;  
				bottom = bounds.bottom - 1 - PALETTE_HEIGHT;    
			}
			
		
			RectF r = new RectF(1, top, bounds.right - 1, bottom);
			if (!r.contains(p.x, p.y))
				return Integer.MIN_VALUE;
			float width = r.width() / count;
			// The index is clamped into the cell range so points on the far edge still hit the
			// last cell.
			index = (int) ((p.x - 1) / width);
			if (index < 0)
				index = 0;
			if (index >= count)
				index = count - 1;
			// The slot just past the real colours is the eraser, so it maps back to -1.
			if (index == colourCount)
				index = -1;
			return index;
		}
	
		/**
		 * Finds which tool cell x lies in using the bottom band, or Integer.MIN_VALUE if the point
		 * misses that band.
		 */
		private int paletteToolForPoint(PointF p)
		{
			int index; // zero indexed
		
			RectF bounds = getBounds();
			float top = bounds.bottom - PALETTE_HEIGHT;   
			float bottom = bounds.bottom - 1;

				
			RectF r = new RectF(1, top, bounds.right - 1, bottom);  
			if (!r.contains(p.x, p.y))
				return Integer.MIN_VALUE;
			float toolWidth = r.width() / toolCount;
			index = (int) ((p.x - 1) / toolWidth);
			if (index < 0)
				index = 0;
			if (index >= toolCount)
				index = toolCount - 1;
			if (index == toolCount)
				index = 0;
			return index;
		}
		
		/**
		 * Erases along the eraser's path by splitting every stroke into segments, cutting away the
		 * parts inside a band around each eraser segment, and rejoining what remains into strokes.
		 */
		private void processEraserStroke(Stroke eraser)
		{
			if (eraser == null)
				return;

			// 1. Ensure there are more than one points in this stroke
			if (eraser.points.size() < 2)
			{
				return;
			}

			// 2. Calculate our segments array
			LinkedList<MiniStrokeSegment> segs = new LinkedList<MiniStrokeSegment>();

			// Prepare all the little lines against which the erase stroke will be evaluated
			for (Stroke stroke : strokes)
			{
				// Strokes with fewer than two points produce no segments, so they are not rebuilt
				// after strokes is cleared.
				if (stroke.points.size() >= 2)
				{
					android.graphics.Point last = null;
					for (android.graphics.Point p : stroke.points)
					{
						if (last != null)
						{
							MiniStrokeSegment m = new MiniStrokeSegment();
							m.start = new PointF(last.x, last.y);
							m.finish = new PointF(p.x, p.y);
							// Do not add the little segment to the accumulator if it is an X point
							if (PointIsCloseEnoughToPoint(m.start, m.finish))
								continue;
							m.colour = stroke.colour;
							segs.add(m);
						}

						last = p;
					}
				}
			}

			// strokes is rebuilt entirely from the surviving segments at the end of this method.
			strokes.clear();

			// Eraser circle radius in sketch coordinates
			float radius90 = SKETCH_POINT_ERASER_RADIUS / scale;

			// Parse the erase stroke to identify sample points
			PointF last = null;

			for (android.graphics.Point p : eraser.points)
			{
				PointF point = new PointF(p.x, p.y);

				if (last == null)
					last = point;
				else
				{
					// Eraser samples within 0.1 units of the previous one are skipped so the
					// direction vector below never divides by a zero length.
					if (PointIsCloseEnoughToPoint(last, point))
					{
						// Too close to the previous sample point to form a segment
						last = point;
					}
					else
					{
						// Calculate length dx * dx + dy * dy
						float dx = point.x - last.x;
						float dy = point.y - last.y;
						float length = (float) Math.sqrt(dx * dx + dy * dy);

						PointF extendedStart = new PointF();
						PointF extendedfinish = new PointF();

						// Extend the start and finish beyond borders of the erase circle radius
						extendedStart.x = last.x - (dx / length) * SKETCH_POINT_ERASE_EXTENSION;
						// Extending by a unit direction vector adds exactly
						// SKETCH_POINT_ERASE_EXTENSION units beyond each end.
						extendedStart.y = last.y - (dy / length) * SKETCH_POINT_ERASE_EXTENSION;

						extendedfinish.x = point.x + (dx / length) * SKETCH_POINT_ERASE_EXTENSION;
						extendedfinish.y = point.y + (dy / length) * SKETCH_POINT_ERASE_EXTENSION;

						// A ListIterator is used so segments can be removed or split in place
						// during the pass.
						ListIterator<MiniStrokeSegment> iterator = segs.listIterator();

						while (iterator.hasNext())
						{
							PointF i1 = new PointF();
							PointF i2 = new PointF();
							MiniStrokeSegment seg = iterator.next();
							// i1 and i2 receive where the segment enters and leaves the eraser
							// band, in sketch coordinates.
							if (StrokeIntersectsWithEraseStroke(extendedStart, extendedfinish, radius90, seg.start, seg.finish, i1, i2))
							{
								// If the cut points match both ends in either order, the whole
								// segment lies inside the band; otherwise a cut at one end trims
								// that end.
								if ((PointIsCloseEnoughToPoint(i1, seg.start) && PointIsCloseEnoughToPoint(i2,
										seg.finish))
										|| (PointIsCloseEnoughToPoint(i1, seg.finish) && PointIsCloseEnoughToPoint(i2, seg.start)))
								{
									// If we get here, we can safely delete the segment
									iterator.remove();
								}
								else if (PointIsCloseEnoughToPoint(i1, seg.start))
								{
									// Simply shift the start point to the second intersection
									seg.start = i2;
								}
								else if (PointIsCloseEnoughToPoint(i2, seg.start))
								{
									// Simply shift the start point to the first intersection
									seg.start = i1;
								}
								else if (PointIsCloseEnoughToPoint(i1, seg.finish))
								{
									// Simply shift the finish point to the second intersection
									seg.finish = i2;
								}
								else if (PointIsCloseEnoughToPoint(i2, seg.finish))
								{
									// Simply shift the finish point to the first intersection
									seg.finish = i1;
								}
								else
								{
									// When neither cut point is at an end, the band lies inside
									// the segment, which is split into two pieces.
									float dsx = seg.finish.x - seg.start.x;
									float dsy = seg.finish.y - seg.start.y;
									float lsleng = (float) Math.sqrt(dsx * dsx + dsy * dsy);
									float norm1 = 0.0f;
									float norm2 = 0.0f;
									MiniStrokeSegment newseg;

									// Projects each cut point onto the segment using x, or y for a
									// vertical segment, to find which is nearer the start.
									float modx = dsx / lsleng;
									float mody = dsy / lsleng;
									if (modx != 0.0f)
									{
										norm1 = (i1.x - seg.start.x) / modx;
										norm2 = (i2.x - seg.start.x) / modx;
									}
									else
									{
										norm1 = (i1.y - seg.start.y) / mody;
										norm2 = (i2.y - seg.start.y) / mody;
									}

									// After the swap i1 is the farther cut point: the original
									// keeps start to the nearer point i2, and the new piece runs
									// from i1 to the old finish.
									if (!(norm2 < norm1))
									{
										PointF Temp = i1;
										i1 = i2;
										i2 = Temp;
									}

									// Calculate the new finish
									newseg = new MiniStrokeSegment();

									// iterator.add inserts after the current segment and moves
									// past it, so the new piece is not tested again against this
									// eraser segment.
									newseg.colour = seg.colour;
									newseg.start = i1;
									newseg.finish = seg.finish;

									// adjust the finish
									seg.finish = i2;

									// Add the new fragment
									iterator.add(newseg);
								}

							}
						}
						last = point;
					}
				}
			}

			// Now process our segs
			last = null;
			// Consecutive segments join into one stroke while each start meets the previous finish
			// and the colour is unchanged.
			Stroke stroke = null;
			// dont forces a new stroke for the first segment and short-circuits the check before
			// the still-null last is used.
			boolean dont = true;

			int colour = 0;

			for (MiniStrokeSegment seg : segs)
			{
				// A gap or a colour change starts a new stroke; the previous one is kept only if
				// it has at least two points.
				if (dont || !PointIsCloseEnoughToPoint(seg.start, last) || (seg.colour != colour))
				{
					if ((stroke != null) && (stroke.points.size() >= 2))
					{
						strokes.add(stroke);
					}
					stroke = new Stroke();
					stroke.colour = seg.colour;
					stroke.add(Math.round(seg.start.x), Math.round(seg.start.y));
					dont = false;
				}
				stroke.add(Math.round(seg.finish.x), Math.round(seg.finish.y));
				last = seg.finish;
				colour = seg.colour;
			}
			// Flushes the final stroke built by the loop.
			if ((stroke != null) && (stroke.points.size() >= 2))
			{
				strokes.add(stroke);
			}
		}
	}

	

	// Utility functions
			
	public static boolean PointIsCloseEnoughToPoint(PointF p1, PointF p2)
	{
		// Points count as equal when they are less than 0.1 units apart, since the squared
		// distance is compared against 0.01.
		float dx = p2.x - p1.x;
		float dy = p2.y - p1.y;
		if ((dx * dx + dy * dy) < 0.01)
			return true;
		return false;
	}
	
	/**
	 * Tests segment s1-s2 against the band of half-width rad around the eraser segment, returning
	 * the entry and exit points in i1 and i2 in the original coordinates.
	 */
	public static boolean StrokeIntersectsWithEraseStroke(PointF strokeStart, PointF strokeFinish, 
			float rad, PointF s1, PointF s2, PointF i1, PointF i2)
	{
		//
		// Works on copies of the points; an erase stroke shorter than the
		// closeness threshold never intersects
		//
		PointF start = new PointF(s1.x, s1.y);
		PointF finish = new PointF(s2.x, s2.y);
		PointF sketch = new PointF(strokeFinish.x, strokeFinish.y);

		// A degenerate eraser segment has no direction and never intersects.
		if (PointIsCloseEnoughToPoint(strokeStart, sketch))
			return false;

		// 1. Obtain origin
		PointF origin = new PointF();
		// The translated finish is the eraser segment's vector, and after rotation its x is the
		// segment's length.
		origin.x = sketch.x - strokeStart.x;
		origin.y = sketch.y - strokeStart.y;

		// 2. Translate all points so that the stroke start point passes through origin 0, 0
		sketch.x = origin.x;
		sketch.y = origin.y;

		start.x -= strokeStart.x;
		start.y -= strokeStart.y;

		finish.x -= strokeStart.x;
		finish.y -= strokeStart.y;

		// 3. Rotate entire line and the meaning test points
		
		double temp = (float) Math.atan2(sketch.y, sketch.x);
		// Rotating by minus the eraser's angle puts the eraser along the positive x axis from 0 to
		// its length.
		float sina = (float) Math.sin(temp);
		float cosa = (float) Math.cos(temp);
		// For an eraser from (0,0) to (3,4), the rotated end becomes (5,0) and the band is x in
		// [0,5], y in [-rad, rad].
		float tempc = cosa * sketch.x + sina * sketch.y;
		
		sketch.y = cosa * sketch.y - sina * sketch.x;
		sketch.x = tempc;
		
		tempc = cosa * start.x + sina * start.y;
		start.y = cosa * start.y - sina * start.x;
		start.x = tempc;
		
		tempc = cosa * finish.x + sina * finish.y;
		finish.y = cosa * finish.y - sina * finish.x;
		finish.x = tempc;
	
		// Now we need to calculate an intersection with the stroke
		// Note that after the transforms the intersect is a simple horizontal line
		// running along y=0, x going from 0 to strokeLength
	
		// There is an obvious point in x if start and finish are both lower than 0 and 
		// strokeLength - 0
		if ((start.x < 0) && (finish.x < 0))
			return false;
	
		// There is an obvious n-terminal of y beyond the margins is start and finish
		// are both higher on the strokeLength axis
		if ((start.x > sketch.x) && (finish.x > sketch.x))
			return false;
	
		// There is an obvious n-terminal on the y axis where start and finish are either both
		// above or both below.
		if ((start.y > rad) && (finish.y > rad))
			return false;
		// These checks reject segments lying wholly on one side of the band before the edge tests
		// run.
		if ((start.y < -rad) && (finish.y < -rad))
			return false;
	
		// Use the LineIntersectionWithRectangle function to grab the relevant
		// intersections if the stroke passes through any of the edges
		
		boolean test = LineIntersectsWithRectangle(start, 
				finish, new RectF(0, -rad, sketch.x, rad), i1, i2);
		// The intersection points are still in rotated space and need the inverse rotation
		// followed by the inverse translation.
		if (test)
		{
			// Apply an inverse transform to modified origin in order to obtain the two
			// intersection points, undoing the rotation first
			
			float x, y;
			// Applies the inverse rotation, the transpose of the one applied above.
			x = i1.x * cosa - i1.y * sina;
			y = i1.y * cosa + i1.x * sina;
	
			i1.x = x + strokeStart.x;
			i1.y = y + strokeStart.y;
			
			x = i2.x * cosa - i2.y * sina;
			y = i2.y * cosa + i2.x * sina;
			
			i2.x = x + strokeStart.x;
			i2.y = y + strokeStart.y;
	
			// Return start - finish + coordinate back in the correct order 
			if (i1.equals(s2) || i2.equals(s1))
			{
				// Swapping when the points came out reversed keeps i1 on the side of s1 and i2 on
				// the side of s2.
				float cret = i2.x;
				i2.x = i1.x;
				i1.x = cret;
				cret = i2.y;
				i2.y = i1.y;
				i1.y = cret;
			}
		}
		return test;
	}
	
	/**
	 * Collects up to two points where segment p1-p2 meets rectangle r, counting endpoints inside r
	 * first and then crossings of the bottom, top, left and right edges; returns true only once
	 * two points are found.
	 */
	public static boolean LineIntersectsWithRectangle(PointF p1, PointF p2, RectF r, 
			PointF intersect1, PointF intersect2)
	{
		// Test each side of the rectangle for intersection with the line
		// a rectangle has 4 sides
		boolean first = r.contains(p1.x, p1.y);
		// contains on RectF excludes the right and bottom edges, so an endpoint exactly on those
		// edges is found only through the edge tests.
		boolean second = r.contains(p2.x, p2.y);

		// intersect is the next output slot: it starts at intersect1 and moves to intersect2 after
		// the first point is found.
		PointF intersect = intersect1;
		int ip = 0;

		// An endpoint inside the rectangle is taken as a cut point at once.
		if (first)
		{
			intersect.x = p1.x;
			intersect.y = p1.y;
			intersect = intersect2;
			ip++;
		}

		// If both endpoints are inside, the whole segment is inside and both outputs are its ends.
		if (second)
		{
			intersect.x = p2.x;
			intersect.y = p2.y;
			ip++;
			if (ip == 1)
				intersect = intersect2;
			else if (ip == 2)
				return true;
		}

		// Components of the segment's vector; its length is used to turn distances along the
		// segment into a parameter range.
		float len = p2.x - p1.x;
		float len1 = p2.y - p1.y;
		float iLength = (float) Math.sqrt(len * len + len1 * len1);

		// Unit direction, so window below is the distance from p1 along the segment to the edge's
		// line.
		float dx = len / iLength;
		float dy = len1 / iLength;
		float window = 0.0f;

		// Test the lower side - if the final y is within the strokeLength of the line it's a
		// valid intersect
		if (dy != 0.0f)
		{
			// Distance along the segment to the bottom edge's line; only values from 0 to the
			// segment length lie on the segment.
			window = r.bottom - p1.y;
			window /= dy;
			if ((window >= 0.0f) && (window <= iLength))
			{
				// Candidates closer than 0.1 to intersect1 are skipped so a corner crossing is not
				// counted twice.
				PointF temp = new PointF(p1.x + (window * dx), r.bottom);

				// Only proceed if not too close to other intersection
				if ((ip == 0) || !PointIsCloseEnoughToPoint(temp, intersect1))
				{
					intersect.x = temp.x;
					intersect.y = temp.y;

					ip++;
					if (ip == 1)
						intersect = intersect2;
					else if (ip == 2)
						return true;
				}
			}
			// Test the upper side for intersects
			window = r.top - p1.y;
			// Same test against the top edge's line.
			window /= dy;
			if ((window >= 0.0f) && (window <= iLength))
			{
				PointF temp = new PointF(p1.x + (window * dx), r.top);
				// Only proceed if not too close to other intersection
				if ((ip == 0) || !PointIsCloseEnoughToPoint(temp, intersect1))
				{
					intersect.x = temp.x;
					intersect.y = temp.y;

					ip++;
					if (ip == 1)
						intersect = intersect2;
					else if (ip == 2)
						return true;
				}
			}
		}

		// Test the left hand side for intersections
		if (dx != 0.0f)
		{
			// Left and right edges are tested only for non-vertical segments, since dx is zero for
			// a vertical one.
			window = r.left - p1.x;
			window /= dx;
			if ((window >= 0.0f) && (window <= iLength))
			{
				PointF temp = new PointF(r.left, p1.y + window * dy);

				// Only proceed if not too close to other intersection
				if ((ip == 0) || !PointIsCloseEnoughToPoint(temp, intersect1))
				{
					intersect.x = temp.x;
					intersect.y = temp.y;

					ip++;
					if (ip == 1)
						intersect = intersect2;
					else if (ip == 2)
						return true;
				}
			}
			// Test the right hand side for intersections
			window = r.right - p1.x;
			// Same test against the right edge's line.
			window /= dx;

			if ((window >= 0.0f) && (window <= iLength))
			{
				PointF temp = new PointF(r.right, p1.y + (dy * window));
				// Only proceed if not too close to other intersection
				if ((ip == 0) || !PointIsCloseEnoughToPoint(temp, intersect1))
				{
					intersect.x = temp.x;
					intersect.y = temp.y;

					ip++;
					if (ip == 1)
						intersect = intersect2;
					else if (ip == 2)
						return true;
				}
			}
		}
		// Fewer than two points were found, so no cut is reported.
		return false;
	}
}
