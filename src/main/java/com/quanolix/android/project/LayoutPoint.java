/*
 * Shows a static label of resolved text, with an optional embedded image, and takes no input. The
 * constructor reads its fields from the project stream in an order that depends on the project
 * version, and copies any image bytes into a cache file. createView stacks selectable text above
 * the image and attaches a help popup to both when help text exists. onDep re-resolves the text
 * whenever a dependency fires, and destroyView releases the image drawable.
 */
package com.quanolix.android.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.android.Environment;
import com.quanolix.android.HelpPopup;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.views.SelectableTextView;

import java.io.File;

public class LayoutPoint extends Point
{
	// MDS Attributes
	private String text = "";
	
	private int alignment = 0;
	private Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	/**
	 * The sign is dropped when the size is applied, so -12 and 12 give the same text size.
	 */
	private int size = -12;
	private boolean underline = false;
	private boolean fontItalic = false;
	/**
	 * ARGB opaque black.
	 */
	private int colour = 0xff000000;
	
	private SelectableTextView runText = null;
	
	// MDS Attachment
	private ImageView imageView = null;
	private File imageCacheFile = null;
	private boolean imageIsHighDPI = false;
	
	public LayoutPoint(Project p, MFCInputStream stream) throws Exception
	{
		super(p, stream);
		
		results = false;
		
		// Carriage returns are removed, so CRLF line breaks become single newlines.
		this.text = stream.readString().replace("\r", "");
		this.alignment = stream.readInt();
		
		if (p.version >= 12)
		{
			String face = stream.readString();
			
			this.size = stream.readInt();
			this.fontItalic = stream.readBool();
			
			// The style combines the inherited bold flag with the italic flag read just above.
			this.font = Typeface.create(face, (fontItalic ? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (bold ? Typeface.BOLD : Typeface.NORMAL)));
			this.underline = stream.readBool();
		}
		
		if (p.version >= 11)
			this.colour = stream.readColour();
		
		// Projects before version 14 store two extra ints, which are read and discarded to keep
		// the stream aligned.
		if (p.version < 14)
			stream.readInt();
		
		if (p.version < 14)
			stream.readInt();
		
		// A zero count means no image and nothing further to read; the high-DPI flag follows the
		// bytes only from version 38.
		int bytes = stream.readCount();
		if (bytes > 0)
		{
			// The cache name joins the project and point uniques, and the project's modification
			// time is passed alongside.
			this.imageCacheFile = Environment.copyStreamToCacheFile(String.format("%d_layout_%d", p.getUnique(), this.unique), stream, bytes, p.lastModifiedTime());
			this.imageIsHighDPI = (p.version >= 38 ? stream.readBool() : false);
		}
	}
	
	@SuppressLint("NewApi")
	public View createView(Context context)
	{
		// Layout Control
		this.view = new LinearLayout(context);
		
		view.setOrientation(LinearLayout.VERTICAL);
		{
			// Text
			if (text.length() > 0)
			{
				runText = new SelectableTextView(context);
				runText.setTypeface((font != null ? font : project.fontBold.getTypeface()), (fontItalic ? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (bold ? Typeface.BOLD : Typeface.NORMAL)));
				
				runText.setTextSize(Math.abs(size));
				runText.setTextColor(colour);
				
				// Alignment values other than 0 to 2 leave the view's default gravity.
				switch (alignment)
				{
				case 0:
					runText.setGravity(Gravity.LEFT);
					break;
				case 1:
					runText.setGravity(Gravity.CENTER);
					break;
				case 2:
					runText.setGravity(Gravity.RIGHT);
					break;
				}
				
				// Underlined text keeps its surrounding whitespace; the plain branch trims it.
				if (underline)
				{
					SpannableString s = new SpannableString(project.resolve(text, this));
					s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
					runText.setText(s);
				}
				else
				{
					runText.setText(project.resolve(text, this).trim());
				}
				
				runText.setTextIsSelectable(true);
				
				view.addView(runText);
			}
			
			// Static Image
			if (imageCacheFile != null)
			{
				BitmapDrawable drawable = Environment.getBitmapDrawableFromFile(imageCacheFile, imageIsHighDPI);
				
				imageView = new ImageView(context);
				imageView.setImageDrawable(drawable);
				
				if (text.length() > 0)
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					// A 2dp gap separates the image from text above it, and is added only when
					// there is text.
					params.setMargins(0, dpi(2), 0, 0);
					
					view.addView(imageView, params);
				}
				else
				{
					view.addView(imageView);
				}
			}
			
			// Help model
			if (this.help.length() > 0)
			{
				// With no text, a bare TextView serves as the popup's anchor, and clicks come from
				// the image alone.
				TextView helpView = (runText == null ? new TextView(context) : runText);
				
				HelpPopup helpPopup = new HelpPopup(helpView, this);
				
				if (runText != null)
					runText.setOnClickListener(helpPopup);
				
				if (imageView != null)
					imageView.setOnClickListener(helpPopup);
			}
		}
		
		// Return layout
		return this.view;
	}
	
	public void destroyView()
	{
		runText = null;
		
		// Clearing the drawable drops the view's reference to the bitmap.
		if (imageView != null)
			imageView.setImageDrawable(null);
		imageView = null;
		
		super.destroyView();
	}
	
	public void onDep(Point sender)
	{
		// Update Text
		if (runText != null)
		{
			// Resolved with a null point, unlike createView; setText runs only when equals reports
			// a difference.
			String text = project.resolve(this.text, null);
			
			if (text.equals(runText.getText()) == false)
			{
				if (underline)
				{
					SpannableString s = new SpannableString(text);
					s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
					runText.setText(s);
				}
				else
				{
					runText.setText(text);
				}
			}
		}
	}
	
	/**
	 * Returns the raw template, not the resolved text.
	 */
	public String getLabelText()
	{
		return this.text;
	}
}
