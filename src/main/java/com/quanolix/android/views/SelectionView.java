/*
 * A view that draws a list of strings as a grid of equal-width cells, each 32 dp high, and toggles
 * selection on tap. onMeasure chooses the column count from the widest item and the available
 * width. updateLayouts builds one centered StaticLayout per item at the cell width, and onDraw
 * paints the cells row by row using those layouts. Selected indexes are kept in a TreeSet, and
 * every change made by a tap or by setIndexSelected is reported to the delegate. In
 * single-selection mode, selecting an index clears all others first.
 */
package com.quanolix.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;

import com.quanolix.android.TapGesture;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.Project;

import java.util.TreeSet;

public class SelectionView extends View implements TapGesture.ITapListener {

	private int columns = 0;
	private int rows = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * Width of the last column, which takes the remainder left over by dividing the width among
	 * the columns.
	 */
	private int ending = 0;
	private String[] items;
	private Layout[] layouts = null;
	private RectF rect = new RectF();

	private Paint strokeRect;
	private Paint fillRect;
	private Paint selectedRect;

	private Point point;
	private Project project;

	private boolean multipleSelection = false;
	/**
	 * Kept in ascending order, so getSelectedIndexes iterates from lowest to highest index.
	 */
	private TreeSet<Integer> selectedIndexes = new TreeSet<Integer>();

	private ISelectionViewDelegate delegate;

	public SelectionView(Context context, Point point) {
		super(context);

		this.point = point;
		this.project = point.project;

		strokeRect = new Paint();
		strokeRect.setARGB(255, 0, 0, 0);
		strokeRect.setStyle(Paint.Style.STROKE);

		fillRect = new Paint();
		fillRect.setARGB(255, 255, 255, 230);

		selectedRect = new Paint();
		selectedRect.setARGB(255, 100, 100, 255);

		height = Point.dpi(32);

		this.setOnTouchListener(new TapGesture(this));
	}

	public void setItems(String[] items) {
		this.items = items;
		// Layouts are only allocated here and are filled by updateLayouts, so setItems must be
		// called before the view is measured or drawn.
		this.layouts = new Layout[items.length];
	}

	public void resizeToFit() {
		final int w = getMeasuredWidth();

		if (w > 0) {
			// A plain width value acts as an unspecified-mode spec whose size is w, so onMeasure
			// recomputes columns and height for the current width.
			measure(w, 0);
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cellWidth = 0;

		for (String item : items) {
			int cw = (int) this.project.fontNormalDPI.measureText(item);

			if (cw > cellWidth) {
				cellWidth = cw;
			}
		}

		// Each cell gets 32 dp of space added to the widest item's text width.
		cellWidth += Point.dpi(32);

		// With a width of 300, a cell width of 100 and 5 items, this gives 3 columns and 2 rows.
		columns = MeasureSpec.getSize(widthMeasureSpec) / cellWidth;
		columns = Math.min(columns, items.length);
		// Clamping to at least 1 avoids dividing by zero when the width is narrower than one cell
		// or there are no items.
		columns = Math.max(columns, 1);

		rows = items.length / columns;

		if (items.length % columns != 0) {
			rows++;
		}

		int hOffset = 1;
		int totalHeight = rows * height + hOffset;

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);

		updateLayouts(MeasureSpec.getSize(widthMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateLayouts(w);
	}

	private void updateLayouts(int w) {
		if (columns > 0) {
			w -= 1;
			width = w / columns;
			// With w = 302, one pixel is subtracted to give 301, so width is 100 and ending is 301
			// - 200 = 101.
			ending = w - (width * (columns - 1));

			for (int i = 0; i < items.length; i++) {
				String item = this.items[i];
				layouts[i] = new StaticLayout(item, this.project.fontNormalDPI, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Before the first layout pass the width is zero, and nothing is drawn.
		if (width == 0) {
			return;
		}

		rect.set(0, 0, width, height);

		canvas.save();
		for (int index = 0; index < items.length; ) {
			canvas.save();
			// Draws one row; each cell shifts the canvas right, and the restore at the end of the
			// row returns to the left edge before moving down.
			for (int i = 0; i < columns && index < items.length; i++, index++) {
				// Only the rectangle of the last column is widened to ending; it is reset before
				// the shift so later rows start at the normal width.
				if (i == columns - 1) {
					rect.right = ending;
				}

				boolean isSelected = selectedIndexes.contains(index);

				canvas.drawRect(rect, isSelected ? selectedRect : fillRect);
				canvas.drawRect(rect, strokeRect);

				if (i == columns - 1) {
					rect.right = width;
				}

				// This changes the project's shared paint: white text on selected cells, black on
				// others.
				this.project.fontNormalDPI.setColor(isSelected ? 0xffffffff : 0xff000000);

				canvas.save();
				// Centers the text vertically by offsetting half the cell height minus half the
				// layout height.
				canvas.translate(0, rect.bottom / 2 - layouts[index].getHeight() / 2);

				layouts[index].draw(canvas);
				canvas.restore();

				canvas.translate(rect.right, 0);
			}
			canvas.restore();

			canvas.translate(0, rect.bottom);
		}
		canvas.restore();
	}

	public boolean isMultipleSelection() {
		return multipleSelection;
	}

	public void setMultipleSelection(boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
	}

	public ISelectionViewDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(ISelectionViewDelegate delegate) {
		this.delegate = delegate;
	}

	public TreeSet<Integer> getSelectedIndexes() {
		return selectedIndexes;
	}

	public void clearSelectedIndexes() {
		selectedIndexes.clear();
	}

	public boolean isIndexSelected(int index) {
		return selectedIndexes.contains(index);
	}

	public void setIndexSelected(int index, boolean selected) {
		if (selected) {
			// Handle single selection
			if (!multipleSelection) {
				selectedIndexes.clear();
			}

			selectedIndexes.add(index);
			// The delegate must be set before selection changes, because it is called without a
			// null check.
			delegate.onSelectionViewDidSelectIndex(this, index);
		} else {
			selectedIndexes.remove(index);
			delegate.onSelectionViewDidDeselectIndex(this, index);
		}
	}

	@Override
	public boolean onTap(float x, float y) {
		// In a read-only project, taps are not handled and fall through to other listeners.
		if (this.project.readOnly) {
			return false;
		}

		// With cell width 100 and height 64, a tap at (250, 70) maps to column 2 and row 1, which
		// is index 5; with only 5 items, that index is rejected below.
		int column = (int) x / this.width;
		int row = (int) y / this.height;

		if (row >= 0 && row < this.rows && column >= 0 && column < this.columns) {
			int index = (row * this.columns) + column;

			if (index >= items.length) {
				return false;
			}

			// The point takes focus and the soft keyboard is hidden before the selection changes.
			point.focus();
			point.hideIME();

			// Tapping a selected cell deselects it, including in single-selection mode.
			if (selectedIndexes.contains(index)) {
				selectedIndexes.remove(index);
				delegate.onSelectionViewDidDeselectIndex(this, index);
			} else {
				if (!multipleSelection) {
					selectedIndexes.clear();
				}

				selectedIndexes.add(index);
				delegate.onSelectionViewDidSelectIndex(this, index);
			}

			return true;
		}

		return false;
	}

	public interface ISelectionViewDelegate {
		public void onSelectionViewDidSelectIndex(SelectionView view, int index);
		public void onSelectionViewDidDeselectIndex(SelectionView view, int index);
	}
}
