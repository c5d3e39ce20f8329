/*
 * Implements a form field whose value is picked from a list of string items read from a project
 * stream. The field shows as a one-line text inside a spinner and is edited through a searchable
 * selection dialog. The constructor reads the flags and items, can merge in items saved earlier in
 * SharedPreferences, and can add a blank entry. createView builds the inline widgets and update()
 * copies the current value into the text. Tapping the spinner opens the dialog, where clicks
 * change the selected flags or selection index, and updateValueFromSelection turns these back into
 * the value string.
 */
package com.quanolix.android.project;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanolix.android.Application;
import com.quanolix.android.Language;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Value;

import java.util.ArrayList;
import java.util.Collections;

import net.garronor.iomobile.mda.R;

public class DropPoint
	extends Point 
	implements TextWatcher, DialogInterface.OnClickListener 
{  	
	/**
	 * Appended after every chosen data string in multiple mode, so selecting "a" and "c" yields
	 * "a; c; ". updateSelectionFromValue relies on this trailing form when matching.
	 */
	private static final String  separator = "; ";
	/**
	 * Sentinel for single mode meaning no entry is chosen; the dialog then checks no row when it
	 * opens.
	 */
	private static final int IndexForNoSelection = -1;

	private boolean multiple     = false;
	private boolean freeText     = false;
	private boolean autoAdd      = false;
	private boolean codeBased    = false;
	/**
	 * Read from the "clear" property. In single mode the constructor then puts an empty entry at
	 * index 0; in code-based mode that entry is ";", which splits into an empty code and an empty
	 * label.
	 */
	private boolean insertBlankItem;

	private DropPointArrayAdapter dropListAdapter;
	/**
	 * Inline width in units for getInlineWidth. Zero makes the control stretch across the row; any
	 * positive value fixes its width.
	 */
	private int size = 0;
	/**
	 * The full item list. Its order defines the indices used by selected, selection and the dialog
	 * rows.
	 */
	private ArrayList<String> stringItems = new ArrayList<String>();
	/**
	 * Copy of the items from the stream, taken before saved items are merged in. It is only
	 * non-null with autoAdd, and long-press deletion is offered only for items not in it.
	 */
	private ArrayList<String> baseItems = null;
	private ArrayList<DropPointItem> dropPointItems = new ArrayList<DropPointItem>();
	private Spinner control = null;
	private TextView text = null; 
	
	private int lastIndex = -1;
	private long lastTime = 0;
	/**
	 * One flag per entry of stringItems, in the same order. It is only allocated, in multiple
	 * mode, by updateSelectionFromValue, so it stays null until the dialog first opens.
	 */
	private boolean selected[] = null;
	public int selection = IndexForNoSelection;
	/**
	 * Static, so every DropPoint shares one list. Each constructor call replaces it with a new
	 * empty list, and dialog clicks add or remove item strings.
	 */
	public static ArrayList<String> selectedChildren;
	
	/**
	 * Reads the fields in a fixed order. Each version check skips a field that older streams do
	 * not contain, which leaves its default in place.
	 */
	public DropPoint(Project project, MFCInputStream input) throws Exception
	{ 
		super(project, input); 
		selectedChildren = new ArrayList<String>();
		if (project.version >= 0x17)
			multiple      = input.readBool();

		freeText     = input.readBool();
		autoAdd      = input.readBool();
		if (project.version >= 0x6 )
			codeBased    = input.readBool();
		if (project.version >= 19)
			size         = input.readInt();
		// Size is only read from version 19 up, so below that it stays 0 and the multiply changes
		// nothing. Versions 19 and 20 scale it: a stored 3 becomes 15.
		if (project.version < 0x15)
			size *= 5;
		
		// Reads a count, then exactly that many item strings; a count of zero leaves the list
		// empty.
		int count = input.readCount();
		while (count > 0) 
		{
			stringItems.add(input.readString());
			count--;
		}
		
		if(autoAdd) 
		{
			baseItems = new ArrayList<String>();
			baseItems.addAll(stringItems);
			// Saved items use keys built from the absolute project and point uniques plus "Count"
			// or a 1-based index. For project -12 and point 7 the keys are "12.7.Count", "12.7.1",
			// "12.7.2" and so on. Null and duplicate entries are skipped.
			SharedPreferences sharedPreferences = Application.instance().getSharedPreferences("DropPoint",Context.MODE_PRIVATE);
			String str = Math.abs(project.getUnique()) + "." + Math.abs(unique) + "."; 
			count = sharedPreferences.getInt(str + "Count", 0);
			
			for(int i=1; i<=count; i++) 
			{
				String temp = sharedPreferences.getString(str + i, null);
				if(temp != null && !stringItems.contains(temp)) stringItems.add(temp);
			}
		}
		
		// Sorting runs after the merge but before the blank entry is inserted, so the blank entry
		// always stays first.
		if(freeText) Collections.sort(stringItems);
		
		insertBlankItem = properties.getBool("clear", false);
		if (insertBlankItem && !multiple)
			if(codeBased) 
				stringItems.add(0,";");
			else 
				stringItems.add(0,"");
	}
	
	@Override public View createView(Context context)
	{ 
		// The flag tells the base view whether this field has a fixed inline size.
		super.createView(context, size > 0); 

		// InterceptSpinner sets its own one-row adapter, so the spinner shows text instead of list
		// rows.
		control = new InterceptSpinner(context);
		control.setPadding(dpi(4), dpi(6), dpi(30), dpi(6));

		if(freeText) 
		{
			text = new AppCompatEditText(context);
			text.setTextColor(Color.BLACK);
			text.setInputType(InputType.TYPE_CLASS_TEXT);
			text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			text.setTransformationMethod(new SingleLineTransformationMethod());
			text.setBackgroundDrawable(null);
			TextViewCompat.setTextAppearance(text, android.R.style.TextAppearance_Medium);
			// Returning false lets the edit text still handle the touch itself; focus is requested
			// 200 ms later.
			text.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event){
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							text.requestFocus();
						}
					}, 200);
					return false;
				}
			});
			// Removing the key listener blocks typing but still shows the value.
			if (project.readOnly) 
				text.setKeyListener(null);
		}else
		{
			text = new TextView(context);
			text.setTextColor(Color.BLACK);
			TextViewCompat.setTextAppearance(text, android.R.style.TextAppearance_Medium);
		}
		text.setLines(1);
		text.setMaxLines(1);
		

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		RelativeLayout layout = new RelativeLayout(view.getContext());
		layout.setGravity(Gravity.RIGHT);

		layout.setBackgroundResource(R.drawable.bordered_edit_text);

		// Every control gets at least the width of two inline units; a positive size raises the
		// control's minimum width.
		int width = getInlineWidth(2);
		control.setMinimumWidth(width);

		if (size > 0)
		{
			//Размер блока
			int value = getInlineWidth(size);
			if(freeText)
			{
				control.setMinimumWidth(value);
				//Оценка padding блока
				Rect rect = new Rect();
				// The spinner background padding is subtracted so the text fits inside the area
				// the background draws. For a value of 300 with 10 on each side, the text gets a
				// minimum width of 280.
				Drawable background = control.getBackground();
				background.getPadding(rect);

				//Установка ширины элемента
				text.setMinimumWidth(value - rect.left - rect.right);

				//Для контекстного тектового поля задаем отступы
				text.setPadding(dpi(4), dpi(2), dpi(4), dpi(2));
			}

			//Добавляем представление в основной layout
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			params.leftMargin = dpi(8);
			layout.addView(control, params);
			view.addView(layout, layoutParams);
		}
		else 
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			params.leftMargin = dpi(8);
			text.setPadding(dpi(4), dpi(2), dpi(4), dpi(2));

			layout.addView(control, params);
			view.addView(layout,layoutParams);
		}
		
		// The text is filled before the watcher is added, so this first setText does not flow back
		// into afterTextChanged.
		update();
		
		if(freeText && !project.readOnly) 
			text.addTextChangedListener(this);
		
		// The adapter is the StaticAdapter set by InterceptSpinner; notifying it makes the spinner
		// redraw its single row.
		StaticAdapter adapter = (StaticAdapter)control.getAdapter();
		
		if(adapter != null) adapter.notifyDataSetChanged();
		
		return view;
	}
	
	/**
	 * Drops the widget references. With autoAdd, a new non-empty value is added, the list is
	 * sorted, and the whole list is saved again. The saved list includes the base items, which the
	 * constructor later skips as duplicates.
	 */
	@Override public void destroyView()
	{ 
		super.destroyView();
		
	    control = null;
	    text = null;

	    if(autoAdd) 
		{
	    	String currentValue = value.toString();
	    	if (currentValue != null && currentValue.length() > 0 && !stringItems.contains(currentValue)) 
			{
	    		stringItems.add(currentValue);
	    		Collections.sort(stringItems);
	    		SharedPreferences.Editor sharedPreferencesEditor = Application.instance().getSharedPreferences("DropPoint",Context.MODE_PRIVATE).edit();
	    		String temp = Math.abs(project.getUnique()) + "." + Math.abs(unique) + "."; 
				sharedPreferencesEditor.putInt(temp + "Count", stringItems.size());
				for(int i=0; i<stringItems.size(); i++) sharedPreferencesEditor.putString(temp + (i+1), stringItems.get(i));
				sharedPreferencesEditor.commit();
	    	}
	    }
	}
	
	public void setValue(Value value)
	{ 
		// update() runs only when the value changed and a view exists, because it writes to text.
		if (setValueInternal(value) && view != null) update();
	}

	private void update()
	{
		// In code-based mode the stored value holds codes and the label is shown; otherwise the
		// value is shown as it is.
		String currentString = value.toString();
		
		if(codeBased)
		{
			String displayString = "";
			
			for(String s : stringItems)
			{
				int index = s.indexOf(";");
				String code = s;
				String label = s;
				
				if(index >= 0) 
				{
					// Text before the first ';' is the code and the rest is the label, both
					// trimmed. An item with no ';' uses the whole string as both.
					code = s.substring(0,index).trim();
					label = s.substring(index + 1).trim();
				}
				
				if(multiple) 
				{
					// The leading space lets the first code match at the start, and requiring ";"
					// after the code stops partial hits. With value "11; 2; ", item code "1" does
					// not match, but code "2" does.
					if((" " + currentString).contains(" " + code + ";")) 
						displayString += label + "; ";
						
				} else 
				{
					// The first case-insensitive match wins. If no item matches, text keeps
					// whatever it showed before.
					if(currentString.equalsIgnoreCase(code)) 
					{
						text.setText(label);
						break;
					}
				}
			}
			
			if(multiple) text.setText(displayString); 
		}else 
		{
			text.setText(currentString);
		}
	}


	/**
	 * Typed text becomes the value directly. setValue is not used here, because it would run
	 * update() and set the text again from inside the watcher.
	 */
	public void afterTextChanged(Editable editable)
	{
		String string = text.getText().toString();
		setValueInternal(Value.String(string));
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
	public void onTextChanged(CharSequence s, int start, int before, int count) {} 
	/**
	 * Closes the dialog for any button.
	 */
	public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }

	private void prepareItems()
	{
		dropPointItems.clear();
		for(String itemValue: stringItems){
			DropPointItem dropItem = new DropPointItem (itemValue, codeBased);
			dropPointItems.add(dropItem);
		}
	}

	/**
	 * Rebuilds selected (multiple mode) or selection (single mode) from the value so the dialog
	 * can show the current choice. An empty value in multiple mode clears every flag.
	 */
	private void updateSelectionFromValue()
	{
		String currentValue = value().toString();
		if(multiple) 
			selected = new boolean[stringItems.size()];
		else
			selection = IndexForNoSelection;
		
		int index = 0;
		for(String itemValue : stringItems)
		{
			if(multiple && currentValue.length() <= 0) 
				selected[index] = false;
			else 
			{
				DropPointItem item = new DropPointItem(itemValue, codeBased);

				if(multiple) 
				{	// Matching uses the data string followed by the separator, with the same
					// start-or-after-space rule as in update().
					selected[index] = (" " + currentValue).contains(" " + item.getDataString() + separator);
				}
				else
				{	if(selection < 0 && currentValue.equalsIgnoreCase(item.getDataString())) 
						selection = index;
				}
			}
			index++;
		}
	}

	/**
	 * Inverse of updateSelectionFromValue. With flags {true, false, true} over data strings "a",
	 * "b", "c" it yields "a; c; ". In single mode an index outside the list yields "".
	 */
	protected void updateValueFromSelection()
	{
		String s = "";
		
		if(multiple) 
		{
			for(int i=0; i < stringItems.size(); i++) 
				if(selected[i]) s += new DropPointItem(stringItems.get(i), codeBased).getDataString() + separator;
		}
		else 
		{
			if(selection >= 0 && selection < stringItems.size())
				s = new DropPointItem(stringItems.get(selection), codeBased).getDataString();
		}
		
		setValue(s);
	}
	
	/**
	 * In multiple mode it returns the flag for the entry of stringItems that is the same object as
	 * item. In single mode it compares item with the entry at selection.
	 */
	private boolean isItemSelected (String item) 
	{
		if(multiple) 
		{
			int index = 0;
			for(String temp : stringItems) 
			{
				if(item == temp) 
				{
					if(selected[index]) return true; 
					else return false;
				} 
				else index++;
			}
			return false;
		} 
		else 
			return ((selection > 0) && (item == stringItems.get(selection)));
	}

	/**
	 * Overrides performClick so tapping opens the custom dialog below in place of the spinner's
	 * own popup.
	 */
	private class InterceptSpinner extends AppCompatSpinner {
		public InterceptSpinner(Context context)
		{
			super(context);
			setAdapter(new StaticAdapter());
		}

		@Override
		public boolean performClick()
		{
			// Focus is taken before the read-only check, so a read-only field still gets focus but
			// opens no dialog.
			focus();

			if (project.readOnly)
				return true;

			// Both steps must run before the adapter is built and rows are checked, because
			// selected and selection must match the current stringItems.
			prepareItems();

			updateSelectionFromValue();
			LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout parent = new LinearLayout(view.getContext());

			LinearLayout titleLayout = new LinearLayout(view.getContext());
			LinearLayout layout = (LinearLayout) factory.inflate(R.layout.session_list_search_bar, null, false);

			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams searchBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textViewParams.weight = 1;

			final TextView titleTextView = new TextView(view.getContext());
			titleTextView.setText(runCaption);
			titleTextView.setTextSize(18);
			titleTextView.setTextColor(Color.parseColor("#000000"));
			titleTextView.setPadding(6, 6, 6, 6);
			titleTextView.setBackgroundColor(Color.parseColor("#F4F4F4"));
			titleLayout.addView(titleTextView, textViewParams);

			EditText searchBar = (EditText) layout.findViewById(R.id.searchBar);
			final Button searchBarClearButton = (Button) layout.findViewById(R.id.searchBarClearButton);

			searchBar.setHint(Language.get("Point.DropList.FilterHintMessage"));
			searchBar.setFocusable(true);

			parent.addView(titleLayout, textViewParams);
			parent.addView(layout, searchBarParams);
			parent.setOrientation(LinearLayout.VERTICAL);

			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle(runCaption);
			// The custom title holds the caption and the search bar, so builder.setTitle has no
			// visible effect.
			builder.setCustomTitle(parent);

			int layoutId;
			// Multiple mode keeps dialog open until Done; single mode closes on the first tap, so
			// its positive button is hidden after show.
			if (multiple) {
				builder.setPositiveButton(Language.get("System.Done"), null);
				layoutId = android.R.layout.select_dialog_multichoice;
			} else {
				builder.setNegativeButton(Language.get("System.Done"), null);
				layoutId = android.R.layout.select_dialog_singlechoice;
			}
			dropListAdapter = new DropPointArrayAdapter(getContext(), layoutId,
					value, stringItems, codeBased);

			builder.setAdapter(dropListAdapter, null);

			final AlertDialog dialog = builder.create();
			dialog.getListView().setItemsCanFocus(false);
			dialog.getListView().setScrollbarFadingEnabled(false);
			dialog.setCanceledOnTouchOutside(true);

			if (multiple)
				dialog.getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			else
				dialog.getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckedTextView clickedView = (CheckedTextView) view;
					DropPointItem clickedItem = dropListAdapter.getDropPointItem(position);

					if(multiple){
						int i = 0;
						// On API 15 and below the clicked row's text is matched against each item,
						// using its checked state before the toggle. Newer APIs map the clicked
						// position to its index instead.
						if(android.os.Build.VERSION.SDK_INT <= 15) {
							for (String item : stringItems) {
								if (clickedView.isChecked()) {
									if(clickedView.getText().equals(item)){
										selected[i] = false;
										if (selectedChildren.contains(item)) {
											selectedChildren.remove(item);
										}
									}
								}
								else {
									if(clickedView.getText().equals(item)){
										selected[i] = true;
										if (!selectedChildren.contains(item)) {
											selectedChildren.add(item);
										}
									}
								}
								i++;
							}
						} else {
							// Position counts rows of the filtered list; it is mapped back so the
							// flag index matches stringItems.
							int indexValue = dropListAdapter.getPositionFromOriginalList(position);
							selected[indexValue] = !selected[indexValue];

							for (String item : stringItems) {
								if (clickedView.isChecked()) {
									if (!selectedChildren.contains(item)) {
										selectedChildren.add(item);
									}
								} else {
									if (selectedChildren.contains(item))
										selectedChildren.remove(item);
								}
							}
						}
						updateValueFromSelection();

					} else {
						// The index is found by the item's value in stringItems, then the value is
						// set and the dialog closes.
						selection = stringItems.indexOf(clickedItem.getValue());
						selectedChildren.clear();
						String itemName = clickedItem.getDisplayString();
						selectedChildren.add(itemName);
						updateValueFromSelection();
						dialog.dismiss();
					}
				}
			});

			// Long press offers deletion only for free-text fields with autoAdd that hold an item
			// not in baseItems. Returning true consumes the press, and returning false lets the
			// list handle it as usual.
			dialog.getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckedTextView clickedView = (CheckedTextView) view;
					DropPointItem clickedItem = dropListAdapter.getDropPointItem(position);

					if(multiple){
						int i = 0;
						if(android.os.Build.VERSION.SDK_INT <= 15) {
							for (String item : stringItems) {
								if (clickedView.isChecked()) {
									if(clickedView.getText().equals(item)){
										selected[i] = false;
										if (selectedChildren.contains(item)) {
											selectedChildren.remove(item);
										}
									}
								}
								else {
									if(clickedView.getText().equals(item)){
										selected[i] = true;
										if (!selectedChildren.contains(item)) {
											selectedChildren.add(item);
										}
									}
								}
								i++;
							}
						} else {
							int indexValue = dropListAdapter.getPositionFromOriginalList(position);
							selected[indexValue] = !selected[indexValue];

							for (String item : stringItems) {
								if (clickedView.isChecked()) {
									if (!selectedChildren.contains(item)) {
										selectedChildren.add(item);
									}
								} else {
									if (selectedChildren.contains(item))
										selectedChildren.remove(item);
								}
							}
						}

						updateValueFromSelection();

					} else {
						selection = stringItems.indexOf(clickedItem.getValue());
						selectedChildren.clear();
						String itemName = clickedItem.getDisplayString();
						selectedChildren.add(itemName);

						updateValueFromSelection();

						dialog.dismiss();
					}
				}

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					DropPointItem longClickedItem = dropListAdapter.getDropPointItem(position);
					boolean isBaseItem = false;

					// baseItems is non-null only when autoAdd is set.
					if (baseItems != null) isBaseItem = baseItems.contains(longClickedItem.getDisplayString());

					if (freeText && baseItems != null && !isBaseItem) {
						dialog.dismiss();

						AlertDialog.Builder longClickBuilder = new AlertDialog.Builder(view.getContext());
						longClickBuilder.setTitle(Language.get("Point.DropList.ConfirmDeleteItemTitle"));
						longClickBuilder.setMessage(Language.getWithFormat("Point.DropList.ConfirmDeleteItemMessage", longClickedItem.getDataString()));
						longClickBuilder.setCancelable(false);

						// Both buttons use ItemDeleter, and the flag decides whether the item is
						// removed or the dialog just closes.
						longClickBuilder.setPositiveButton(Language.get("System.Yes"), new ItemDeleter(longClickedItem.getValue(), true));
						longClickBuilder.setNegativeButton(Language.get("System.No"), new ItemDeleter(longClickedItem.getValue(), false));
						longClickBuilder.show();

						return true;
					}
					return false;
				}
			});

			dialog.show();
			// Clearing these flags lets the search field take focus and receive the soft keyboard
			// inside the dialog.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			// Check states are applied after show, mirroring selected or selection onto the
			// unfiltered rows.
			if (multiple) {
				if (selected.length > 0) {
					for (int i = 0; i < selected.length; i++) {
						if (selected[i]) {
							dialog.getListView().setItemChecked(i, true);
						} else dialog.getListView().setItemChecked(i, false);
					}
				}
			} else {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

				if (selection != IndexForNoSelection) {
					dialog.getListView().setItemChecked(selection, true);
				}
			}

			// The clear button is visible only while there is search text. After each edit the
			// adapter is filtered, and when it finishes the checks are applied again.
			searchBar.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0) {
						searchBarClearButton.setVisibility(View.VISIBLE);
					} else {
						searchBarClearButton.setVisibility(View.GONE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String searchStrLower = s.toString();
					Filter filter = dropListAdapter.getFilter();
					filter.filter(searchStrLower, new Filter.FilterListener() {

						@Override
						public void onFilterComplete(int count) {
							// Old checks refer to rows before filtering, so they are cleared, then
							// each visible row is checked again by looking up its item.
							dialog.getListView().clearChoices();

							if (multiple) {
								if (selected != null) {
									for (int i = 0; i < count; i++) {
										DropPointItem dropItem = dropListAdapter.getDropPointItem(i);
										if (isItemSelected(dropItem.getValue())) {
											dialog.getListView().setItemChecked(i, true);
										}
									}
								}
							} else {
								if (selection > 0) {
									for (int i = 0; i < count; i++) {
										DropPointItem dropItem = dropListAdapter.getDropPointItem(i);
										String highlightedItem = dialog.getListView().getItemAtPosition(i).toString();

										if (isItemSelected(dropItem.getValue())) {
											dialog.getListView().setItemChecked(i, true);
											break;
										}
									}
								}
							}

						}
					});
				}
			});

			searchBarClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Emptying the text triggers the watcher, which filters the full list again
					// and hides the button.
					searchBar.setText("");
				}
			});

			return true;
		}
	}

	/**
	 * Handles the confirm dialog. With delete false it only closes the dialog.
	 */
	private class ItemDeleter implements DialogInterface.OnClickListener 
	{
		private final String item;
		private final boolean delete;

		public ItemDeleter(String item, boolean delete)
		{
			this.item   = item;
			this.delete = delete;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();

			if (!delete)
				return;

			// Removes the item in memory, then saves the list again. Count shrinks, so a stale
			// last key is never read: after deleting one of five, Count is 4 and the constructor
			// stops before ".5".
			stringItems.remove(item);

			SharedPreferences.Editor sharedPreferencesEditor = Application.instance().getSharedPreferences("DropPoint",Context.MODE_PRIVATE).edit();

			String temp = Math.abs(project.getUnique()) + "." + Math.abs(unique) + "."; 
			sharedPreferencesEditor.putInt(temp + "Count", stringItems.size());

			for (int i = 0; i < stringItems.size(); i++)
				sharedPreferencesEditor.putString(temp + (i + 1), stringItems.get(i));

			sharedPreferencesEditor.commit();

			// The value is compared by content with the deleted item.
			if (item.equals(value.getString()))
				setValue("");
		}
	}

	/**
	 * A one-row adapter whose only view is text, so the spinner always shows the current value
	 * instead of list entries.
	 */
	private class StaticAdapter extends BaseAdapter
	{
		public StaticAdapter() { super(); }
		public int getCount() { return 1; }
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return 0; }
		public View getView(int position, View convertView, ViewGroup parent) { return text; }
	}
}
