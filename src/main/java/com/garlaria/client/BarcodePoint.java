/*
 * A form point that holds a text value, shown as a single-line centred text field with a Scan
 * button beside it. Typed edits go straight into the value through afterTextChanged. A tap on Scan
 * checks permissions and starts BarcodeScannerActivity, and a returned scan is written back
 * through setValue, which refreshes the field when a view exists. In read-only projects neither
 * the text listener nor the click listener is attached. The constructor reads the inline width and
 * then asks ContentLicensing to accept this custom point; an exception from that check ends
 * construction.
 */
package com.garlaria.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garlaria.client.services.PermissionService;
import com.quanolix.android.ActivityResultListener;
import com.quanolix.android.Language;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Point;

public class BarcodePoint extends Point implements TextWatcher, View.OnClickListener {

  /**
   * This identifier is passed to the licensing check together with CustomPointClassName.
   */
  public static final String CLSID = "df589ad2-a4e5-4db5-a2f7-df94d1569c24";
  public static final String CustomPointClassName = "Barcode";

  // -----------------------------------------------------------------------------------------------------------------
  //region Private properties

  private int size;

  private EditText control;

  //endregion

  // -----------------------------------------------------------------------------------------------------------------
  //region Constructor

  public BarcodePoint(CustomPoint point) throws Exception {
    super(point);
    // Inline width taken from the point definition, 5 when absent; a value of 0 or less lays the
    // row out at full width instead of inline.
    this.size = point.getInt("size", 5);
    ContentLicensing.ensureLicensedCustomPoint(project, CLSID, CustomPointClassName);

  }

  //endregion

  // -----------------------------------------------------------------------------------------------------------------
  //region View

  public View createView(Context context) {
    // The size > 0 flag given to the base builder matches the inline layout chosen further down.
    super.createView(context, size > 0);

    LinearLayout rowView = new LinearLayout(context);

    control = new EditText(context);
    control.setInputType(InputType.TYPE_CLASS_TEXT);
    control.setLines(1);
    control.setMaxLines(1);
    control.setGravity(Gravity.CENTER);
    // The cursor starts hidden and is shown again only for editable projects.
    control.setCursorVisible(false);

    if (!project.readOnly) {
      control.setCursorVisible(true);
      // With this listener attached, every keystroke updates the value through afterTextChanged.
      control.addTextChangedListener(this);
    }

    LinearLayout.LayoutParams controlParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Weight 1 lets the text field take all the width the Scan button leaves.
    controlParameters.weight = 1;
    rowView.addView(control, controlParameters);

    LinearLayout.LayoutParams barcodeScanButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    barcodeScanButtonParams.gravity = Gravity.CENTER_VERTICAL;
    barcodeScanButtonParams.leftMargin = dpi(2);

    Button barcodeScanButton = new Button(context);
    barcodeScanButton.setText(Language.getWithFormat("Point.Barcode.Scan"));

    if (!project.readOnly)
      barcodeScanButton.setOnClickListener(this);

    rowView.addView(barcodeScanButton, barcodeScanButtonParams);

    // Inline layout gets a minimum width from getInlineWidth(size) and an 8 dp left margin;
    // otherwise the row is added with default parameters.
    if (size > 0) {
      rowView.setMinimumWidth(getInlineWidth(size));

      LinearLayout.LayoutParams viewParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      viewParameters.leftMargin = dpi(8);

      view.addView(rowView, viewParameters);
    } else
      view.addView(rowView);

    // This fills the field from the current value, so control must already exist because update()
    // writes to it directly.
    update();
    return view;
  }

  public void destroyView() {
    super.destroyView();

    this.control = null;
  }

  //endregion

  // -----------------------------------------------------------------------------------------------------------------
  //region Value

  public void setValue(Value value) {
    // The field is refreshed only when setValueInternal returns true and a view is present.
    if (setValueInternal(value) && view != null)
      update();
  }

  private void update() {
    String s = value.toString();
    // On an editable point setText fires afterTextChanged, which feeds the same text back through
    // setValueInternal.
    control.setText(s);
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  public void afterTextChanged(Editable s) {
    // Each edit stores the field's full current text as a string value.
    setValueInternal(Value.String(control.getText().toString()));
  }

  //endregion

  // -----------------------------------------------------------------------------------------------------------------
  //region Barcode scanner integration

  private ActivityResultListener activeListener = null;

  @Override
  public void onClick(View v) {
    Intent i = new Intent(view.getContext().getApplicationContext(), BarcodeScannerActivity.class);

    final SessionActivity activity = ((SessionActivity) view.getContext());

    // Without every permission the request dialog is shown and no scan starts, and the intent
    // built above goes unused.
    if (!PermissionService.hasAllPermissions()) {
      PermissionService.displayPermissionRequest();
      return;
    }

    Context context = view.getContext().getApplicationContext();


    // Any exception while starting the scanner is caught and ignored, which leaves the value
    // unchanged.
    try {
      activeListener = new BarcodeScannerHandler();
      activity.startActivityWithResultListener(i, activeListener);
    } catch (Exception e) {
    }
  }

  private class BarcodeScannerHandler implements ActivityResultListener {
    @Override
    public void onActivityResult(int resultCode, Intent data) {
      // Cancelled or failed scans leave the value untouched.
      if (resultCode != Activity.RESULT_OK)
        return;

      // Both extras must be present, but only ScanData is read; a null or empty barcode sets the
      // value to an empty string.
      if (data != null && data.hasExtra("ScanResult") && data.hasExtra("ScanData")) {
        String barcode = data.getStringExtra("ScanData");

        if (barcode != null && barcode.length() > 0)
          setValue(Value.String(barcode));
        else
          setValue(Value.String(""));
      }
    }
  }

  //endregion


}
