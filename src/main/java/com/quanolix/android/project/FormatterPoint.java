/*
 * Builds a text value from the Format string by replacing each "<% name %>" or "<% name(args) %>"
 * placeholder with the value of the point the project finds under that name. The init pass only
 * registers this point as a dependant of every point it names. Start and each dependency change
 * rerun the substitution and store the result through setValueInternal. The point has no view and
 * ignores values set from outside.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.view.View;

import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.Value;

import java.text.NumberFormat;
import java.text.ParseException;

public class FormatterPoint extends Point
{
	public static final String	CLSID				= "bf1519fa-332e-4e3a-b6c1-6412f559d1ca";

	private final String format;


	public FormatterPoint(CustomPoint customPoint) throws Exception
	{
		super(customPoint);

		format = customPoint.getString("Format", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}


	@Override
	public void init()
	{
		super.init();
		update(true);
	}


	@Override
	public void start()
	{
		super.start();
		update(false);
	}


	@Override
	public void onDep(Point sender)
	{
		update(false);
	}


	/**
	 * When init is true the text is scanned and dependants are registered, but no value is stored.
	 */
	private void update(boolean init)
	{
		int start = 0;
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setGroupingUsed(false);
		String text = format;

		while (true)
		{
			int start2 = text.indexOf("<%", start); //$NON-NLS-1$

			// indexOf returns -1 when no marker is left, which is below start, so scanning ends;
			// an unclosed "<%" also ends it at the next check.
			if (start2 < start) break;
			int end2 = text.indexOf("%>", start2); //$NON-NLS-1$
			if (end2 < start2) break;

			String name = text.substring(start2 + 2, end2).trim();

			// Take into account the following cases for formatting:
			// - No type: Just lookup the point and output it
			// - Item with no args (means no width)
			// - Integer arg in parens (means width)
			// - Double arg in parens (means width.precision)
			boolean isNumber = false;
			int width = -1;
			int precision = -1;
			int open = name.indexOf('(');
			if (open >= 0)
			{
				String argString = name.substring(open + 1);
				if (argString.endsWith(")")) //$NON-NLS-1$
				{
					argString = argString.substring(0, argString.length() - 1).trim();
				}

				name = name.substring(0, open).trim();
				int dot = argString.indexOf('.');
				// "(6.2)" gives width 6 and precision 2 and selects numeric formatting, while
				// "(8)" only pads the text with spaces to width 8.
				if (dot >= 0)
				{
					width = Environment.stringToInt(argString.substring(0, dot), -1);
					precision = Environment.stringToInt(argString.substring(dot + 1), -1);
					isNumber = width >= 0 || precision >= 0;
				}
				else
				{
					width = Environment.stringToInt(argString, -1);
					isNumber = false;
				}
			}

			Point p = project.findPoint(name);
			String replaceText = name;
			if (p != null)
			{
				if (init)
				{
					p.addDep(this);
				}
				else
				{
					replaceText = p.value.toString();
					if (isNumber)
					{
						double d = 0.0;

						try
						{
							d = Environment.stringToDouble(replaceText);
						}
						catch (ParseException e)
						{
							// Keep the default value, just go on to formatting anyway
						}

						// Example: the value "23.456" with "(4.1)" formats as "0023.5", and text
						// that fails to parse is formatted as 0.0.
						formatter = NumberFormat.getInstance();
						formatter.setGroupingUsed(false);
						if (width >= 0) formatter.setMinimumIntegerDigits(width);
						if (precision >= 0)
						{
							formatter.setMinimumFractionDigits(precision);
							formatter.setMaximumFractionDigits(precision);
						}

						replaceText = formatter.format(d);
					}
					else if (width >= 0)
					{
						while (replaceText.length() < width) replaceText = " " + replaceText; //$NON-NLS-1$
					}
				}
			}
			else
			{
				// An unknown name stays as the name itself unless a positive width was given; in
				// that case a Language message built from the name replaces it.
				if (width > 0)
				{
					replaceText = Language.getWithFormat("Point.Formatter.NotFound", replaceText);
				}
			}

			text = text.substring(0, start2) + replaceText + text.substring(end2 + 2);
			// Scanning resumes after the inserted text, so a value that contains "<%" is not
			// expanded again.
			start = start2 + replaceText.length();
		}

		if (!init)
		{
			Value v = Value.String(text);
			setValueInternal(v);
		}
	}


	/**
	 * Values passed from outside are discarded, and only update changes this point's value.
	 */
	@Override
	public void setValue(Value value)
	{
	}


	@Override
	public View createView(Context context)
	{
		return (null);
	}

}
