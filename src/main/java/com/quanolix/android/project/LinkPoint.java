/*
 * A caption and/or image that, when tapped, switches to a project page, opens a URL, or both. The
 * constructor reads a stream layout that varies with the project version, including font settings
 * from version 45 and an image from version 39. createView prefixes the caption with a black
 * bullet and routes taps on the caption and the image to onClick. onDep fires the link by itself
 * when runVisible is set but visible is not. onClick looks up the page by its unique id, then
 * resolves the URL and launches a view intent.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.android.Environment;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.SessionActivity;

import java.io.EOFException;
import java.io.File;

public class LinkPoint extends Point implements View.OnClickListener
{
	// MDS Attributes
	private int page = 0;
	private String url = "";
	private int colour = 0xff0000ff;
	private int imageAlign = 0;
	
	// Fonts
	private int fontSize = 12;
	private Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private String fontFace = null;
	private boolean fontItalic = false;
	private boolean fontUnderline = true;
	private int fontAlign = 0;
		
	// MDS Attachment
	private File imageCacheFile = null;
	private boolean imageIsHighDPI = false;

	// Alignment Types
    protected final int ALIGN_LEFT = 0;
    protected final int ALIGN_CENTRE = 1;
    protected final int ALIGN_RIGHT = 2;
	
	public LinkPoint(Project p, MFCInputStream stream) throws Exception
	{
		super(p, stream);
		
		results = false;
		
		if (p.version >= 13)
		{
			this.page = stream.readInt();
			this.url = stream.readString();
			
			if (p.version >= 45)
			{
				this.fontAlign = stream.readInt();
				this.fontFace = stream.readString();
				this.fontSize = Math.abs(stream.readInt());
				this.fontItalic = stream.readBool();
				this.fontUnderline = stream.readBool();
				this.font = Typeface.create(this.fontFace, (fontItalic ? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (bold ? Typeface.BOLD : Typeface.NORMAL)));
			}
		}
		else
		{
			// Before version 13 an active flag precedes the page, and an inactive link has its
			// page forced to 0.
			boolean active = stream.readBool();
			this.page = stream.readInt();
			
			if (active == false)
				this.page = 0;
		}
		
		if (p.version >= 26)
			this.colour = stream.readColour();
		
		if (p.version >= 39)
		{
			int bytes = stream.readCount();
			if (bytes > 0)
			{
				try {
					// Any failure while copying is reported as a bare EOFException, and the
					// original exception is discarded.
					this.imageCacheFile = Environment.copyStreamToCacheFile(String.format("%d_link_%d", p.getUnique(), this.unique), stream, bytes, p.lastModifiedTime());
				} catch (Exception e) {
					throw new EOFException();
				}
				// The flag and alignment are stored only after image bytes, so a zero count skips
				// both.
				this.imageIsHighDPI = stream.readBool();
				this.imageAlign = stream.readInt();
			}
		}
	}
	
	public View createView(Context context)
	{
		// Layout Control
		this.view = new LinearLayout(context);
		
		view.setOrientation(LinearLayout.VERTICAL);
		{
			// Text
			if (runCaption.length() > 0)
			{
				final String bulletPoint = "\u2022 ";
				TextView runText = new TextView(context);
				
				runText.setTypeface((font != null ? font : project.fontBold.getTypeface()), (fontItalic ? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (bold ? Typeface.BOLD : Typeface.NORMAL)));
				runText.setTextSize(fontFace != null ? fontSize : project.fontBold.getTextSize());
				runText.setTextColor(colour);
				
				switch (fontAlign)
				{
				case ALIGN_LEFT:
					runText.setGravity(Gravity.LEFT);
					break;
					
				case ALIGN_CENTRE:
					runText.setGravity(Gravity.CENTER);
					break;
					
				case ALIGN_RIGHT:
					runText.setGravity(Gravity.RIGHT);
					break;
					
				// Out-of-range alignment falls back to NO_GRAVITY.
				default:
					runText.setGravity(Gravity.NO_GRAVITY);
					break;
				}
				
				SpannableString s = new SpannableString(bulletPoint+runCaption);
				// The bullet stays black whatever the colour, and underlining starts after it.
				// Example: caption "Help" gives "• Help", with black over 0..2 and underline over
				// 2..6.
				s.setSpan(new ForegroundColorSpan(0xff000000), 0, bulletPoint.length(), 0);
				
				if (fontUnderline)
					s.setSpan(new UnderlineSpan(), bulletPoint.length(), s.length(), 0);
				
				runText.setText(s);
				runText.setOnClickListener(this);
				
				view.addView(runText);
			}
			
			// Static Image
			if (imageCacheFile != null)
			{
				BitmapDrawable drawable = Environment.getBitmapDrawableFromFile(imageCacheFile, imageIsHighDPI);
				
				ImageView imageView = new ImageView(context);
				imageView.setImageDrawable(drawable);
				 
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				if (runCaption.length() > 0)
					params.setMargins(0, dpi(2), 0, 0);
				
				// Unknown image alignments leave params.gravity unset.
				switch (imageAlign)
				{
				case ALIGN_LEFT:
					params.gravity = Gravity.LEFT;
					break;
					
				case ALIGN_CENTRE:
					params.gravity = Gravity.CENTER;
					break;
					
				case ALIGN_RIGHT:
					params.gravity = Gravity.RIGHT;
					break;
				}
				
				imageView.setOnClickListener(this);
				
				view.addView(imageView, params);
			}
		}
		
		// Return layout
		return this.view;
	}
	
	public void onDep(Point sender)
	{
		// Activate the link automatically while the point is hidden
		if (this.runVisible && this.visible == false)
		{
			// onClick needs a view to reach the Context, so nothing fires before createView.
			if (this.view != null)
				onClick(this.view);
		}
	}
	
	public void onClick(View view)
	{
		hideIME();
		
		if (this.page != 0)
		{
			int index = 0;
			// Requires the view to belong to a SessionActivity; the cast fails otherwise.
			SessionActivity a = ((SessionActivity)view.getContext());
			
			// Linear search by unique; if no page matches, no navigation happens, and the URL is
			// still handled.
			for (index = 0; index < project.pages.size(); index++)
			{
				if (project.pages.get(index).unique == this.page)
				{
					a.gotoPage(index);
					break;
				}
			}
		}
		
		// Resolved on every tap, so placeholders reflect current values.
		String url = project.resolve(this.url, null);
		if (url.length() > 0)
		{
			try
			{
				// Failures, such as no app to handle the URL, are silently dropped.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				view.getContext().startActivity(intent);
			}
			catch(Exception e)
			{
				// Ignored.
			}
		}
	}
}
