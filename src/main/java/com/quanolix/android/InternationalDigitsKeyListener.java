package com.quanolix.android;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * Similar to DigitsKeyListener, but uses locale-dependent decimal separator
 * and minus sign symbols instead of hard-coded values.
 */

public class InternationalDigitsKeyListener extends NumberKeyListener
{
	private final boolean decimal;
	private final boolean signed;
	private final char[] allowed;
	private final char minus;
	private final char dot;

	/*
	 * Construction.
	 */

	public InternationalDigitsKeyListener(boolean sign, boolean decimal)
	{
		this.signed = sign;
		this.decimal = decimal;

		DecimalFormatSymbols dfs = Environment.getDecimalFormatSymbols();
		this.minus = dfs.getMinusSign();
		this.dot = dfs.getDecimalSeparator();

		// Ten digits, one slot for the minus sign when signed, and three for the decimal
		// separators when decimal: 10, 11, 13 or 14 entries.
		allowed = new char[10 + (sign ? 1 : 0) + (decimal ? 3 : 0)];
		System.arraycopy(new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' }, 0, allowed, 0, 10);

		if(sign)
			allowed[10] = minus;

		if(decimal)
		{
			allowed[10 + (sign ? 1 : 0)] = dot;
			// Both '.' and ',' are accepted next to the locale separator, so either key on a
			// keyboard can start the fraction.
			allowed[10 + (sign ? 1 : 0) + 1] = '.';
			allowed[10 + (sign ? 1 : 0) + 2] = ',';
		}
	}

	/*
	 * NumberKeyListener implementation
	 */

	@Override
    protected char[] getAcceptedChars()
    {
   	    return allowed;
    }

	@Override
    public int getInputType()
    {
		// The signed and decimal flags mirror the accepted characters so the soft keyboard offers
		// matching keys.
		int ret = (signed ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER);

		if(decimal)
			ret |= InputType.TYPE_NUMBER_FLAG_DECIMAL;

	    return ret;
    }

	/*
	 * Filtering.
	 */

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		/*
		 * Standard filter does basic validation for us.
		 */

		CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);

		/*
		 * If we accept only digits then we are finished.
		 */

		if(!signed && !decimal)
			return filtered;

		/*
		 * Cater for case where the standard filter altered source.
		 */

		CharSequence in = source;

		// A non-null result from the base filter replaces the inserted text, so scanning switches
		// to it and its own bounds.
		if(filtered!=null)
		{
			in = filtered;
			start = 0;
			end = filtered.length();
		}

		/*
		 * Check for decimal points in the existing string and in what's being inserted.
		 */

		boolean insertedDecimal = false;

		// Text before and after the replaced range [dstart, dend) stays, so a separator there
		// counts as already present.
		for(int i = 0 ; i<dstart ; i++)
		{
			char ch = dest.charAt(i);
			if(ch=='.' || ch==',' || ch==dot)
				insertedDecimal = true;
		}

		for(int i = dend ; i<dest.length() ; i++)
		{
			char ch = dest.charAt(i);
			// A minus sign after the insertion point must stay first, so any insertion in front of
			// it is rejected outright.
			if(ch==minus)
				return "";			/* Nothing may be inserted before an existing minus sign. */
			if(ch=='.' || ch==',' || ch==dot)
				insertedDecimal = true;
		}

		StringBuilder out = null;

		for(int i = start ; i<end ; i++)
		{
			char ch = in.charAt(i);

			/*
			 * If we have '-' then it must be at start. [0,dstart) must be empty.
			 */

			if(ch==minus)
			{
				if(!signed)
					ch = 0;
				// A minus is kept only as the first inserted character and only when inserting at
				// position 0.
				if(i>start)
					ch = 0;
				if(dstart>0)
					ch = 0;
			}

			/*
			 * Already got a decimal point in the existing string or,
			 * being inserted? If so, no more allowed.
			 */

			else if(ch=='.' || ch==',' || ch==dot)
			{
				if(!insertedDecimal)
					insertedDecimal = true;
				else
					ch = 0;
			}
			
			// Zero marks a rejected character; the builder is created lazily with everything
			// accepted before it.
			if(ch==0)
			{
				/*
				 * Create StringBuilder containing content worth keeping.
				 */

				if(out==null)
				{
					out = new StringBuilder();
					out.append(in, start, i);
				}
			}
			else if(out!=null)
			{
				/*
				 * Append this character to the output.
				 */

				out.append(ch);
			}
		}

		/*
		 * Done. Nothing to do?
		 */

		if(out==null)
			return filtered;

		// Returning null would keep the source as is, so a builder is returned only once something
		// was dropped.
		return out;
	}

}
