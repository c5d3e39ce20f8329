/*
 * A pick list with single or multiple selection whose value is a string. With codeBased set, each
 * item is "code;label": the code before the first ';' is stored, and the text after it is shown.
 * Multiple selections are stored as codes, each followed by "; ". update turns the value into
 * selection marks, and the delegate callbacks rebuild the value string and pass it to setValue,
 * which calls update again.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.view.View;

import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Value;
import com.quanolix.android.views.SelectionView;

import java.util.ArrayList;
import java.util.HashSet;

public class ListPoint extends Point implements SelectionView.ISelectionViewDelegate
{
	// MDS Attributes
	private boolean multiple = false;
	private boolean codeBased = false;
	private String[] items = null;
	
	private SelectionView control = null;
	
	public ListPoint(Project project, MFCInputStream stream) throws Exception
	{
		super(project, stream);
		
		// The stream flag is inverted: true means single selection.
		this.multiple = (stream.readBool() == false);
		
		if (project.version >= 7)
			this.codeBased = stream.readBool();
		
		// An item count is followed by that many strings.
		items = new String[stream.readCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = stream.readString();
	}
	
	public View createView(Context context)
	{
		super.createView(context);
		
		control = new SelectionView(context, this);
		control.setDelegate(this);
		control.setMultipleSelection(multiple);
		
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; i++)
			labels[i] = getDisplayValueAtIndex(i);
		
		control.setItems(labels);
		
		update();
		
		this.view.addView(control);
		
		return this.view;
	}
	
	public void destroyView()
	{
		control = null;
		
		super.destroyView();
	}
	
	public void setValue(Value x)
	{
		if (setValueInternal(x) && control != null)
			update();
	}
	
	private void update()
	{
		String value = this.value.toString();
		
		// Marks are cleared first, so items absent from the value end up unselected.
		control.getSelectedIndexes().clear();
		for (int i = 0; i < items.length; i++)
		{
			String text = items[i];
			
			if (codeBased)
			{
				int delimeterIndex = text.indexOf(";");
				if (delimeterIndex >= 0)
					text = text.substring(0, delimeterIndex).trim();
			}
			
			boolean selected = false;
			
			if (multiple)
			{
				// Example: value "A; B; " and text "B": " A; B; " contains " B;", so B is
				// selected. The leading space stops "B" from matching inside "AB;".
				selected = (" " + value).contains(" " + text + ";");
			}
			else
			{
				// Single selection matches the whole value, ignoring case.
				selected = value.equalsIgnoreCase(text);
			}
			
			control.setIndexSelected(i, selected);
		}
		
		control.invalidate();
	}
	
	protected ArrayList<String> getSelectedValues()
	{
		ArrayList<String> values = new ArrayList<String>();
		String text = value().toString();
		
		if (multiple)
		{
			// Example: "A; B; " splits into "A" and "B"; empty pieces are dropped.
			String[] list = text.split("; ");
			
			for (String item : list)
			{
				item = item.trim();
				if (item.length() > 0)
					values.add(item);
			}
		}
		else
			values.add(text);
		
		return values;
	}
	
	protected String getDataValueAtIndex(int index)
	{
		String text = items[index];
		
		if (codeBased)
		{
			int delimeterIndex = text.indexOf(";");
			if (delimeterIndex >= 0)
				text = text.substring(0, delimeterIndex);
		}
		
		return text;
	}
	
	protected String getDisplayValueAtIndex(int index)
	{
		String text = items[index];
		
		if (codeBased)
		{
			int delimeterIndex = text.indexOf(";");
			if (delimeterIndex >= 0)
				text = text.substring(delimeterIndex + 1, text.length());
		}
		
		text = text.trim();
		
		return text;
	}

	@Override
	public void onSelectionViewDidSelectIndex(SelectionView view, int index)
	{
		String value = "";
		
		if (multiple)
		{
			ArrayList<String> list = getSelectedValues();
			HashSet<String> temp = new HashSet<String>();
			
			// The value is rebuilt in item order, not tap order, and the set drops repeated codes.
			// Example: items A, B, C, value "C; ", tap A gives "A; C; ".
			for (int i = 0; i < items.length; i++)
			{
				String item = getDataValueAtIndex(i);
				
				if ((list.contains(item) || index == i) && temp.contains(item) == false)
				{
					temp.add(item);
					value += item + "; ";
				}
			}
		}
		else
		{
			value = getDataValueAtIndex(index);
		}
		
		setValue(value);
	}

	@Override
	public void onSelectionViewDidDeselectIndex(SelectionView view, int index)
	{
		String value = "";
		ArrayList<String> list = getSelectedValues();
		HashSet<String> temp = new HashSet<String>();
		temp.addAll(list);
		
		String text = getDataValueAtIndex(index);
		
		// Every copy of the code is removed; in single mode this leaves "", unless the tapped code
		// differs from the stored value.
		temp.remove(text);
		
		for (String item : list)
		{
			if (temp.contains(item) == false)
				continue;
			
			if (multiple)
				value += item + "; ";
			else
			{
				value = item;
				break;
			}
		}
		
		setValue(value);
	}
}
