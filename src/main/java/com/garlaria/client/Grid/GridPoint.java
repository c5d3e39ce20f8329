/*
 * Shows a run of repeated template entries as an editable table inside a project page, with one
 * row per slot and one column per configured heading. The constructor reads all style and column
 * settings once; createView finds the named TemplatePoint, builds rows from points named
 * prefix.group.field, and lays out a button panel, a heading row and a RecyclerView. The entry
 * count is the highest slot holding visible content plus one, recomputed on start and on every
 * dependency change, after which tableData is rebuilt and pushed to the adapter. Taps open entries
 * through the hosting SessionActivity, while reorder drags and deletes copy values between slots
 * and heading drags resize the columns.
 */
package com.garlaria.client.Grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaria.client.CustomFont;
import com.garlaria.client.Template.TemplatePoint;
import com.quanolix.android.Application;
import com.quanolix.android.Language;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.Project;

import java.util.ArrayList;
import java.util.HashMap;

public class GridPoint extends Point implements View.OnClickListener, GridPointGestureListener {
    /**
     * Screen density from the application context. Button and label text sizes are 5*scale, so a
     * density of 2 gives a text size of 10, and the heading row reserves 40*scale pixels.
     */
    final float scale = Application.instance().getApplicationContext().getResources().getDisplayMetrics().density;
    private Context context;
    /**
     * True while reorder mode is on. The reorder button toggles it, finish clears it, and it goes
     * to the adapter with every updateTableData call.
     */
    boolean _isEditing = false;
    /**
     * Set in createView and attached to the RecyclerView; onStartDrag forwards row drags to it.
     */
    private ItemTouchHelper itemTouchHelper;

    //-----------------------------
    // Point parameters
    //
    String _templatePointName;
    /**
     * Configured read-only flag. createView ORs it with project.readOnly into _isReadOnly, which
     * updateButtons, onTapRow and canCreateNewEntry consult.
     */
    boolean _sourceReadOnly;
    boolean _isReadOnly;
    boolean _hideDelete;
    boolean _useCaptions;
    boolean _hideReordering;
    boolean _hideVerticalLines;
    boolean _showEntryNavigation;
    boolean _showEntryCreate;

    /**
     * Already an Android colour: colorFromInt converts the stored value before it is kept here.
     */
    int headingColor;
    int headingGravity;
    int headingUnderlined;
    String headingFontFace;
    int headingFontSize;
    boolean headingItalic;
    boolean headingBold;
    /**
     * Built in the constructor from the face name plus the italic and bold flags.
     */
    Typeface headingFont;

    int contentColor;
    int contentGravity;
    int contentUnderlined;
    String contentFontFace;
    int contentFontSize;
    boolean contentItalic;
    boolean contentBold;
    Typeface contentFontTypeface;
    /**
     * Bundles the content typeface, size, colour and gravity into one object that is handed to the
     * adapter for the row cells.
     */
    CustomFont contentFont;

    //-----------------------------
    // Runtime parameters
    //
    TemplatePoint _templatePoint;
    Page _templatePage;
    /**
     * One String[] per counted entry and one cell per heading point name, in heading order.
     * updateValues replaces the whole list each time it runs.
     */
    ArrayList<String[]> tableData;
    public GridPointRecycleListAdapter listViewAdapter;
    Button reorderButton, addEntryButton;
    TextView countLabel;
    /**
     * Slot capacity, copied from numberOfOccurrences in refreshActivityEntries. It stays 0 until
     * then, so 0 < 0 keeps the add button disabled.
     */
    int _maxNumOfActivities;
    /**
     * Highest slot index with visible content plus one, so empty slots in the middle are still
     * counted.
     */
    int _numOfActivities;
    int _numOfColumns;
    /**
     * Group number of row 0, set in createView. Subtracting it turns a group number into a row
     * index, and adding it does the reverse.
     */
    int _templateStartIndex;
    int _maxNumOfRows;
    /**
     * Heading cells in the same order as headings. The resize helpers read and change their
     * widths, and the adapter receives the same list.
     */
    private ArrayList<TextViewWithSeparator> columnHeadingButtons;
    ArrayList<String> headingPointNames;
    ArrayList<String> headingPointCaptions;
    ArrayList<String> headings;
    String[] _columnHeadings;

    public static final String CLSID = "f873f604-fbf3-4027-9b7d-ad223063e2e9";

    //-----------------------------
    // Create
    //
    public GridPoint(CustomPoint p) {
        super(p);
        // Every setting is read once here, and missing keys fall back to the defaults given in
        // each call.
        _templatePointName = p.getString("point.templatepointname");
        _sourceReadOnly = p.getBool("point.readonly", false);
        _hideDelete = p.getBool("point.hidedelete", false);
        _useCaptions = p.getBool("point.usecaptions", false);
        _hideReordering = p.getBool("point.hidereordering", false);
        _hideVerticalLines = p.getBool("point.hideverticallines", false);
        _showEntryNavigation = p.getBool("point.show-entry-navigation", false);
        _showEntryCreate = p.getBool("point.show-entry-create", false);

        // The default 0xFF000000 masks to 0x000000 inside colorFromInt. Because the full int is
        // nonzero it still goes through Color.rgb(0,0,0), which gives black.
        headingColor = colorFromInt(p.getInt("heading.style.color", 0xFF000000));
        headingGravity = getGravityFromTextAlignmentValue(p.getInt("heading.style.alignment", 1));
        headingUnderlined = p.getInt("heading.style.underline", 0);
        headingFontFace = p.getString("heading.style.fontface", "Serif");
        headingFontSize = p.getInt("heading.style.fontsize", 12);
        headingItalic = p.getBool("heading.style.italic", false);
        headingBold = p.getBool("heading.style.bold", true);
        // An empty face name forces Serif bold at size 12 and ignores the configured size and
        // style flags.
        if (headingFontFace.length() == 0) {
            headingFont = Typeface.create("Serif", 1);
            headingFontSize = 12;
        } else {
            // These values match the Typeface constants: 0 normal, 1 bold, 2 italic, 3 bold
            // italic. With the defaults (italic false, bold true) the result is 1, bold.
            int fontStyle = 0;
            if (headingItalic)
                fontStyle = (headingBold) ? 3 : 2;
            else
                fontStyle = (headingBold) ? 1 : 0;

            headingFont = Typeface.create(headingFontFace, fontStyle);
        }

        contentColor = colorFromInt(p.getInt("content.style.color", 0xFF000000));
        contentGravity = getGravityFromTextAlignmentValue(p.getInt("content.style.alignment", 1));
        contentUnderlined = p.getInt("content.style.underline", 0);
        contentFontFace = p.getString("content.style.fontface", "Serif");
        contentFontSize = p.getInt("content.style.fontsize", 12);
        contentItalic = p.getBool("content.style.italic", false);
        contentBold = p.getBool("content.style.bold", true);
        contentFontTypeface = Typeface.create(contentFontFace, (contentItalic ? (contentBold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (contentBold ? Typeface.BOLD : Typeface.NORMAL)));
        // An empty face name forces Serif normal at size 12, overriding the typeface just created.
        if(contentFontFace.length() == 0) {
            contentFontTypeface = Typeface.create("Serif", Typeface.NORMAL);
            contentFontSize = 12;
        } else
            contentFontTypeface = Typeface.create(contentFontFace, (contentItalic ? (contentBold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (contentBold ? Typeface.BOLD : Typeface.NORMAL)));
        contentFont = new CustomFont(contentFontTypeface, contentFontSize, contentColor, contentGravity);


        // Names are stored as indexed keys heading.names.0 up to count-1. Missing or empty entries
        // are skipped, so the list can be shorter than the stored count and later names move up to
        // fill the gap.
        int headingNameCount = p.getInt("heading.names.count", 0);
        headingPointNames = new ArrayList<>();
        for (int i=0; i<headingNameCount; i++) {
            String test = p.getString(String.format("heading.names.%d", i));
            if(test != null && test.length() > 0)
                headingPointNames.add(test);
        }

        // Captions use the same indexed-key scheme and the same skipping of missing or empty
        // entries.
        int headingCaptionCount = p.getInt("heading.captions.count", 0);
        headingPointCaptions = new ArrayList<>();
        for (int i=0; i<headingCaptionCount; i++) {
            String test = p.getString(String.format("heading.captions.%d", i));
            if(test != null && test.length() > 0)
                headingPointCaptions.add(test);
        }

        // headings holds the labels shown in the heading row: captions when _useCaptions is set,
        // otherwise the point names. Data cells are always looked up by headingPointNames,
        // whichever list is shown.
        _numOfColumns = headingPointNames.size();
        headings = headingPointNames;
        if (_useCaptions) {
            _numOfColumns = headingPointCaptions.size();
            headings = headingPointCaptions;
        }
    }

    //----------------------------------------------------
    // Lifecycle
    //
    @Override
    public View createView(Context context) {
        super.createView(context);
        this.context = context;
        // The table is read-only when either the configuration or the whole project says so.
        _isReadOnly = _sourceReadOnly || project.readOnly;

        // The named point is cast without a check, so it must exist and be a TemplatePoint.
        // updateValues runs before any views are built because the adapter created below receives
        // tableData.
        _templatePoint = (TemplatePoint) project.findPointByName(_templatePointName);
        _templatePage = _templatePoint.getTemplatePage();
        _maxNumOfRows = _templatePoint.numberOfOccurrences;
        _templateStartIndex = _templatePoint.startIndex;
        updateValues();

        WindowManager w = (WindowManager) Application.instance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // Raw display size in pixels. The width sets the heading column widths and the height caps
        // the table height further down.
        int width = d.getWidth();
        int height = d.getHeight();
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);


        //----------------------------------------------------
        // Reorder button
        //
        reorderButton = new Button(context);
        reorderButton.setText(Language.get("GridPoint.ButtonReorder"));
        reorderButton.setOnClickListener(this);

        reorderButton.setTextSize(5*scale);
        reorderButton.setBackgroundColor(Color.WHITE);
        reorderButton.setPadding(4,4,4,4);
        ShapeDrawable reorderBorder = new ShapeDrawable();
        reorderBorder.setShape(new RectShape());
        reorderBorder.getPaint().setColor(Color.BLACK);
        reorderBorder.getPaint().setStrokeWidth(2f);
        reorderBorder.getPaint().setStyle(Paint.Style.STROKE);
        // On API levels below 16 the black stroke border is not applied, and the button keeps its
        // plain white background.
        if (Build.VERSION.SDK_INT >= 16) {
            reorderButton.setBackground(reorderBorder);
        }


        //----------------------------------------------------
        // Add entry button
        //
        addEntryButton = new Button(context);
        addEntryButton.setText(Language.get("GridPoint.ButtonCreateEntry"));
        addEntryButton.setOnClickListener(this);

        addEntryButton.setTextSize(5*scale);
        addEntryButton.setBackgroundColor(Color.WHITE);
        addEntryButton.setPadding(4,4,4,4);
        ShapeDrawable newEntryBorder = new ShapeDrawable();
        newEntryBorder.setShape(new RectShape());
        newEntryBorder.getPaint().setColor(Color.BLACK);
        newEntryBorder.getPaint().setStrokeWidth(2f);
        newEntryBorder.getPaint().setStyle(Paint.Style.STROKE);
        if (Build.VERSION.SDK_INT >= 16) {
            addEntryButton.setBackground(newEntryBorder);
        }

        //----------------------------------------------------
        // Count label
        //
        countLabel = new TextView(context);
        // Exactly one entry uses the singular text; every other count, including 0, uses the
        // formatted plural with the number.
        if(_numOfActivities == 1)
            countLabel.setText(Language.get("GridPoint.CountLabelSingular"));
        else
            countLabel.setText(Language.getWithFormat("GridPoint.CountLabel", _numOfActivities));

        countLabel.setGravity(Gravity.CENTER);
        countLabel.setPadding(2,10,2,10);
        countLabel.setTextSize(5*scale);

        //----------------------------------------------------
        // Button panel @ view layout
        //
        LinearLayout buttonPanel = new LinearLayout(context);
        // The reorder button, count label and add button each take weight 1, so they share the
        // 50-pixel row equally.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
        buttonLayoutParams.setMargins(4, 4, 4, 4);
        buttonLayoutParams.weight = 1;

        buttonPanel.setBackgroundColor(Color.rgb(246, 246, 246));
        buttonPanel.addView(reorderButton, buttonLayoutParams);
        buttonPanel.addView(countLabel, buttonLayoutParams);
        buttonPanel.addView(addEntryButton, buttonLayoutParams);

        LinearLayout.LayoutParams buttonPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60);
        ll.addView(buttonPanel, buttonPanelParams);


        //----------------------------------------------------
        // Heading column row
        //
        LinearLayout columnHeadingsRow = new LinearLayout(context);
        columnHeadingsRow.setBackgroundColor(Color.rgb(246, 246, 246));

        LinearLayout.LayoutParams headingLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        headingLayoutParams.weight = 1;
        headingLayoutParams.setMargins(0,0,0,0);

        columnHeadingButtons = new ArrayList<>();
        // Each column gets an equal share of the width left after the reserved 40*scale pixels.
        // With width 1080, density 3 and 4 headings: (1080-120)/4 = 240. The headings list must
        // not be empty, or the division throws.
        int headingWidth = (width - (int)(40* scale)) / headings.size();
        for (int i=0; i<headings.size(); i++) {
            // A separator line is drawn after every column except the last, unless vertical lines
            // are hidden.
            boolean addSeparator = (!_hideVerticalLines && i != (headings.size() - 1));
            TextViewWithSeparator col = new TextViewWithSeparator(context, addSeparator, Color.parseColor("#D9D9D9"));
            col.setText(headings.get(i));
            col.setPadding(6,10,6,15);
            col.setTextSize(headingFontSize);
            col.setTypeface(headingFont);
            col.setTextColor(headingColor);
            col.setGravity(headingGravity);
            col.setEllipsize(TextUtils.TruncateAt.END);
            // Each heading gets its own gesture listener carrying its column index and the
            // density.
            col.setOnTouchListener(new GridPointHeadingColumnGestureListener(this, i, scale));
            col.setWidth(headingWidth);
            columnHeadingButtons.add(col);

            columnHeadingsRow.addView(col);
        }

        // A fixed 40-pixel empty cell closes the heading row after the columns.
        LinearLayout.LayoutParams lastHeadingParams = new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.MATCH_PARENT);
        columnHeadingsRow.addView(new TextView(context), lastHeadingParams);

        LinearLayout.LayoutParams columnHeadingsRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60);
        ll.addView(columnHeadingsRow, columnHeadingsRowParams);

        //----------------------------------------------------
        // Table
        //
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets this point, the row data, the heading views with their starting width,
        // the content font and the vertical-line setting.
        listViewAdapter = new GridPointRecycleListAdapter(this, context, tableData, columnHeadingButtons, headingWidth, contentFont, _hideVerticalLines);

        recyclerView.setAdapter(listViewAdapter);

        // The touch helper wraps the adapter in the reorder callback, which is what lets rows be
        // dragged; onStartDrag forwards to it.
        ItemTouchHelper.Callback callback = new GridPointItemTouchHelperCallback(listViewAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        ll.addView(recyclerView);

        //----------------------------------------------------
        // Table height, limited to the rows that fit on screen
        //
        int trueHeight = height - 400;
        int rowIncrement = 90;
        int maxRows = trueHeight / rowIncrement;
        int actualRows = tableData.size();
        if (actualRows > maxRows)
            actualRows = maxRows;

        LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowIncrement * actualRows + 110);
        tableLayoutParams.weight = 1;

        // view comes from super.createView; the table layout is added to it with the computed
        // height and weight 1.
        view.addView(ll, tableLayoutParams);

        // The buttons now exist, so their state can be set from the current flags and counts.
        updateButtons();

        return view;
    }

    @Override
    public void destroyView() {
        super.destroyView();
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void start() {
        super.start();
        // Recounts entries and registers this point as a dependent of the template point and of
        // each field point, so later changes reach onDep.
        refreshActivityEntries();
    }

    @Override
    public void finish() {
        // Leaves reorder mode. Only the flag changes here; the adapter sees it on the next data
        // push.
        _isEditing = false;
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void onDep(Point p) {
        super.onDep(p);
        // The order matters: the count must be refreshed first because updateValues iterates
        // _numOfActivities, and the rebuilt tableData is then pushed to the adapter.
        refreshActivityEntryCount();
        updateValues();
        updateFromDataSource();
    }

    //------------------------------------------------
    // Custom methods
    //
    void updateValues() {
        // Builds one row per counted entry. It reads _templatePoint, which createView or
        // refreshActivityEntries must have set.
        TemplatePoint sourcePoint = (TemplatePoint) project.findPointByName(_templatePointName);
        Page templatePage = sourcePoint.getTemplatePage();
        tableData = new ArrayList<>();

        for (int i=0; i<_numOfActivities; i++) {
            // With startIndex 1, row 0 is group 1, so its fields are named prefix.1.fieldName.
            int groupNumberValue = _templatePoint.startIndex + i;

            if (_templatePoint.hasAssociatedSequenceNumberPoints()) {
                for (String p : _templatePoint.getAssociatedSequenceNumberPoints()) {
                    String sourcePointName = _templatePoint.templatePrefix + "." + groupNumberValue + "." + p;
                    Point p1 = project.findPointByName(sourcePointName);
                    if (p1 != null) {
                        // Writes each slot's own group number into its sequence-number points, so
                        // every slot carries its current number.
                        p1.changeValue(Value.Int(groupNumberValue));
                    }
                }
            }

            ArrayList<String> data = new ArrayList<String>();
            for (String fieldName : headingPointNames) {
                String targetName = _templatePoint.templatePrefix + "." + groupNumberValue + "." + fieldName;
                Point targetPoint = project.findPointByName(targetName);
                // A null value shows as an empty string. Each field point is dereferenced
                // directly, so every prefix.group.field point for the counted rows is expected to
                // exist.
                data.add(targetPoint.value == null ? "" : targetPoint.value.toString());
            }

            String[] dataRow = data.toArray(new String[data.size()]);
            tableData.add(dataRow);
        }
    }

    void refreshActivityEntries() {
        // Starting at -1 means no content anywhere gives 0 entries.
        int maxIndexWithData = -1;
        Project project = this.project;

        Point p = project.findPointByName(_templatePointName);
        if (p instanceof TemplatePoint) {
            _templatePoint = (TemplatePoint) p;
            // Registering on the template point is what lets changes to it call this point's
            // onDep.
            _templatePoint.addDep(this);

            int upperBound = _templatePoint.numberOfOccurrences;
            _maxNumOfActivities = upperBound;
            Page templatePage = _templatePoint.getTemplatePage();
            Page contentPage = _templatePoint.getContentPage();
            upperBound = _templatePoint.numberOfOccurrences;

            // Scans every slot up to capacity, not only the counted ones, so content in any slot
            // is found.
            for (int i=0; i<upperBound; i++) {
                int groupNumberValue = _templatePoint.startIndex + i;
                ArrayList<String> otherPoints = _templatePoint.getAssociatedSequenceNumberPoints();

                if (_templatePoint.hasAssociatedSequenceNumberPoints()) {
                    for (String pname : otherPoints) {
                        String sourcePointName = _templatePoint.templatePrefix + "." + groupNumberValue + "." + pname;
                        Point p1 = project.findPointByName(sourcePointName);

                        if (p1 != null) {
                            p1.changeValue(Value.Int(groupNumberValue));
                        }
                    }
                }

                for (String fieldName : headingPointNames) {
                    String targetName = _templatePoint.templatePrefix + "." + groupNumberValue + "." + fieldName;
                    Point targetPoint = project.findPointByName(targetName);
                    // Each existing field point of every slot is also registered, so edits to any
                    // cell trigger onDep.
                    if(targetPoint != null)
                        targetPoint.addDep(this);

                    // Records the highest slot index rather than a count. If slots 0 and 2 hold
                    // visible content and slot 1 is empty, the loop ends at 2 and the count
                    // becomes 3.
                    if (targetPoint != null && targetPoint.hasContentForTemplatePage() && targetPoint.isVisibleInTemplateContent())
                        maxIndexWithData = i;
                }
            }
            _numOfActivities = maxIndexWithData + 1;
        }
        // Runs even when the lookup fails; updateButtons itself returns early before createView
        // has made the buttons.
        updateButtons();
    }

    /**
     * A lighter recount used by onDep. It registers no dependencies, writes no sequence numbers,
     * and stops checking a slot's fields at the first visible one, since one is enough to mark
     * that slot.
     */
    void refreshActivityEntryCount() {
        if (_templatePoint != null) {
            ArrayList<String> otherPoints = _templatePoint.getAssociatedSequenceNumberPoints();
            Page templatePage = _templatePoint.getTemplatePage();
            int upperBound = _templatePoint.numberOfOccurrences;
            int maxIndexWithData = -1;
            Project project = this.project;

            for (int i=0; i<upperBound; i++) {
                int groupNumberValue = _templatePoint.startIndex + i;
                for (String fieldName : headingPointNames) {
                    String targetName = _templatePoint.templatePrefix + "." + groupNumberValue + "." + fieldName;
                    Point targetPoint = project.findPointByName(targetName);

                    if (targetPoint != null && targetPoint.hasContentForTemplatePage() && targetPoint.isVisibleInTemplateContent()) {
                        maxIndexWithData = i;
                        break;
                    }

                }
            }
            _numOfActivities = maxIndexWithData + 1;
        }
    }

    /**
     * Before createView there is no adapter, and the push is skipped.
     */
    void updateFromDataSource() {
        if (listViewAdapter != null) {
            listViewAdapter.updateTableData(tableData, _isEditing);
        }
    }

    void updateButtons() {
        if (reorderButton == null || addEntryButton == null) {
            return;
        }

        // Both buttons are first reset to hidden, disabled and grey. Only the cases below turn
        // them back on, so read-only mode leaves both hidden.
        reorderButton.setVisibility(View.GONE);
        addEntryButton.setVisibility(View.GONE);
        reorderButton.setEnabled(false);
        addEntryButton.setEnabled(false);
        reorderButton.setTextColor(Color.LTGRAY);
        addEntryButton.setTextColor(Color.LTGRAY);

        if (!_isReadOnly) {
            if (!_hideReordering) {
                reorderButton.setVisibility(View.VISIBLE);
                reorderButton.setEnabled(true);

                if (_isEditing) {
                    reorderButton.setTextColor(Color.WHITE);
                } else {
                    reorderButton.setTextColor(Color.BLACK);
                }
            }

            addEntryButton.setVisibility(View.VISIBLE);
            // When editable, the add button is always shown but only enabled and black while free
            // slots remain; for example 10 of 10 used leaves it visible and grey.
            if (_numOfActivities < _maxNumOfActivities) {
                addEntryButton.setEnabled(true);
                addEntryButton.setTextColor(Color.BLACK);
            }
        }
    }

    //----------------------------------------------------
    // User interactions
    //
    @Override
    public void onClick(View view) {
        // Views are matched by identity against the two buttons this point created.
        if (view == addEntryButton) {
            onTapAddEntry();
        }
        else if (view == reorderButton) {
            onTapReorderButton();
        }
    }

    void onTapAddEntry() {
        // Guards against a full table; createNewActivity checks again against the template's
        // numberOfOccurrences.
        if (_numOfActivities < _maxNumOfActivities) {
            createNewActivity();
        }
    }

    void onTapRow(int index) {
        // Row taps are ignored while reorder mode is on. Otherwise the entry opens, read-only when
        // the table is.
        if (!_isEditing) {
            System.out.println("Tapped: " + index);
            editActivity(index, _isReadOnly);
        }
    }

    void onTapReorderButton() {
        // setBackgroundColor replaces the border drawable with a plain colour, so the stroke
        // border has to be rebuilt when leaving reorder mode.
        if (_isEditing) {
            reorderButton.setTextColor(Color.BLACK);
            reorderButton.setBackgroundColor(Color.WHITE);
            applyBorderToButton(reorderButton);
            _isEditing = false;
        } else {
            reorderButton.setTextColor(Color.WHITE);
            reorderButton.setBackgroundColor(Color.rgb(29, 174, 237));
            _isEditing = true;
        }

        // Pushes the new editing flag to the adapter along with the current rows.
        updateFromDataSource();
    }

    /**
     * Builds the same black 2-pixel stroke rectangle that createView gives both buttons, again
     * only on API 16 and above.
     */
    private void applyBorderToButton(Button button) {
        ShapeDrawable reorderBorder = new ShapeDrawable();
        reorderBorder.setShape(new RectShape());
        reorderBorder.getPaint().setColor(Color.BLACK);
        reorderBorder.getPaint().setStrokeWidth(2f);
        reorderBorder.getPaint().setStyle(Paint.Style.STROKE);
        if (Build.VERSION.SDK_INT >= 16) {
            button.setBackground(reorderBorder);
        }
    }

    @Override
    public void createNewActivity() {
        Project project = this.project;

        Point p = project.findPointByName(_templatePointName);
        if (p instanceof TemplatePoint) {
            TemplatePoint gridPoint = (TemplatePoint) p;

            // With startIndex 1 and 3 entries, the new entry opens at group 4, the first slot
            // after the counted ones. Once the count reaches capacity nothing opens.
            if (_numOfActivities >= gridPoint.numberOfOccurrences)
                return;

            Page page = gridPoint.getContentPage();
            openTemplatePage(gridPoint.startIndex + _numOfActivities, gridPoint.templatePrefix, page.caption, false);
        }
    }

    public void goToPreviousActivity() {
        Project project = this.project;

        Point p = project.findPointByName(_templatePointName);
        if (p instanceof TemplatePoint) {
            TemplatePoint gridPoint = (TemplatePoint) p;
            Page page = gridPoint.getContentPage();

            // The current group number comes from the hosting SessionActivity, so the view's
            // context must be one; previous opens that number minus one.
            int currentIndex = ((SessionActivity)view.getContext()).templateGroupIndex;
            openTemplatePage(currentIndex - 1, gridPoint.templatePrefix, page.caption, false);
        }
    }

    public void goToNextActivity() {
        Project project = this.project;

        Point p = project.findPointByName(_templatePointName);
        if (p instanceof TemplatePoint) {
            TemplatePoint gridPoint = (TemplatePoint) p;
            Page page = gridPoint.getContentPage();

            // Same lookup as above, but opens the next group number.
            int currentIndex = ((SessionActivity)view.getContext()).templateGroupIndex;
            openTemplatePage(currentIndex + 1, gridPoint.templatePrefix, page.caption, false);
        }
    }

    void editActivity(int index, boolean readOnly) {
        Project project = this.project;

        Point p = project.findPointByName(_templatePointName);
        if (p instanceof TemplatePoint) {
            TemplatePoint gridPoint = (TemplatePoint) p;
            Page page = gridPoint.getContentPage();

            // Converts the tapped row to a group number; with startIndex 1, row 2 is group 3.
            int groupNumberValue = gridPoint.startIndex + index;
            openTemplatePage(groupNumberValue, gridPoint.templatePrefix, page.caption, readOnly);
        }
    }

    void openTemplatePage(int groupNumberValue, String prefix, String name, boolean readOnly) {
        // Opens the template's content page through the SessionActivity, passing this point as
        // owner together with the prefix, group number and the delete, read-only and navigation
        // flags.
        Page templatePage = _templatePoint.getContentPage();
        ((SessionActivity)view.getContext()).openTemplatePage(this, templatePage, prefix, groupNumberValue, _hideDelete, _isReadOnly, _showEntryNavigation, _showEntryCreate);
    }

    public void finishWithCustomAction(String customActionText) {
        // Maps the text of the page's custom action button to create, previous or next. Any other
        // text does nothing.
        if (customActionText == Language.get("Template.CreateButton")) {
            createNewActivity();
        }
        else if (customActionText == Language.get("Template.PreviousButton")) {
            goToPreviousActivity();
        }
        else if (customActionText == Language.get("Template.NextButton")) {
            goToNextActivity();
        }
    }

    @Override
    public void confirmedDeleteEntry(int groupedIndex) {
        // The page reports a group number, which becomes a row index; with startIndex 1, group 3
        // is row 2.
        removeActivityFromIndex(groupedIndex - _templateStartIndex);
    }

    public void savedGroupNumber(int groupedIndex) {
        // Pushes the current tableData again without rebuilding it.
        updateFromDataSource();
    }

    /**
     * Closes the gap left by a removed entry by copying each later slot one position down. With 3
     * entries, removing row 1 copies 2 into 1 and then 3 into 2; slot 3 lies past the counted
     * entries, so the last used slot ends up empty.
     */
    void removeActivityFromIndex(int index) {
        System.out.println(String.format("Remove from %d", index));
        Project project = this.project;

        Point p = project.findPointByName(_templatePointName);
        if (p instanceof TemplatePoint) {
            TemplatePoint gridPoint = (TemplatePoint) p;
            Page contentPage = gridPoint.getContentPage();
            Page page = gridPoint.getTemplatePage();

            for (int i = index +1 ; i <= _numOfActivities; i++) {
                for (Point p1 : page.points) {
                    int groupNumberValue = _templatePoint.startIndex + i;
                    // key names the slot being read, and keyP names the slot one position lower
                    // that receives its values.
                    String key = _templatePointName + "." + groupNumberValue + "." + p1.name;
                    String keyP = _templatePointName + "." + (groupNumberValue - 1) + "." + p1.name;
                    Point old = project.findPointByName(key);
                    Point current = project.findPointByName(keyP);
                    // A missing or null source clears the target, so stale values do not stay in
                    // the lower slot.
                    if (old == null || old.value == null) {
                        current.setValue(Value.MakeEmpty());
                    }
                    else {
                        current.setValue(old.value);
                    }
                }
            }
            // This point registered itself on the template point in refreshActivityEntries, which
            // lets this update reach onDep, and onDep then recounts and refreshes the table.
            gridPoint.updateDeps();
        }
    }

    public void resequenceActivityFromIndexToIndex(int fromIndex, int toIndex) {
        System.out.println(String.format("Moving from index %d to index %d", fromIndex, toIndex));
        // When the indexes are equal no values move, but the entries are still recounted and the
        // table still refreshed.
        if (fromIndex != toIndex)
            resequenceSessionDataFromIndexToIndex(fromIndex, toIndex);
        refreshActivityEntries();
        // Called from drag moves, which only happen after createView has made the adapter.
        listViewAdapter.updateTableData(tableData, _isEditing);
    }

    private void resequenceSessionDataFromIndexToIndex(int fromIndex, int toIndex) {
        System.out.println(String.format("Resequence from %d to %d", fromIndex, toIndex));
        Project project = this.project;

        Point p = project.findPointByName(_templatePointName);
        if (p instanceof TemplatePoint) {
            TemplatePoint gridPoint = (TemplatePoint) p;
            Page contentPage = gridPoint.getContentPage();
            Page page = gridPoint.getTemplatePage();

            //Copy values from fromIndex
            HashMap<String, Value> fromIndexCopiedValues = new HashMap<>();
            // Snapshots every field of the moving entry first, because the shift below overwrites
            // that slot before the snapshot is written to its new place.
            for (Point p1 : page.points) {
                int groupNumberValue = _templateStartIndex + fromIndex;
                String key = _templatePointName + "." + groupNumberValue + "." + p1.name;
                Point current = project.findPointByName(key);
                Value v = current.value;
                fromIndexCopiedValues.put(key, v);
            }

            // Example moving row 1 to row 3: row 2 goes to row 1, row 3 goes to row 2, and the
            // saved row 1 lands in row 3.
            if (fromIndex < toIndex) {
                //-----------------------------------
                // Go from fromIndex + 1 to toIndex, moving each entry to index - 1 (empty if it has no value)
                //
                for (int i = fromIndex + 1; i <= toIndex; i++) {
                    for (Point p1 : page.points) {
                        int groupNumberValue = _templateStartIndex + i;
                        String key = _templatePointName + "." + groupNumberValue + "." + p1.name;
                        String keyP = _templatePointName + "." + (groupNumberValue - 1) + "." + p1.name;
                        Point current = project.findPointByName(key);
                        Point old = project.findPointByName(keyP);
                        if (current.value == null) {
                            old.setValue(Value.MakeEmpty());
                            continue;
                        }
                        old.setValue(current.value);
                    }
                }
                // Writes the saved values into the destination slot, which the shift left free.
                for (Point p1 : page.points) {
                    int groupNumberValue = _templateStartIndex + fromIndex;
                    int groupNumberValue2 = _templateStartIndex + toIndex;
                    String key = _templatePointName + "." + groupNumberValue + "." + p1.name;
                    String toKey = _templatePointName + "." + groupNumberValue2 + "." + p1.name;
                    Value v = fromIndexCopiedValues.get(key);
                    Point to = project.findPointByName(toKey);
                    to.setValue(v);

                }

                // This point's own integer value is treated as a row index and kept on the same
                // entry. Moving 1 to 3 turns a value of 1 into 3, values 2 and 3 become 1 and 2,
                // and any other value stays as it is.
                int value = this.value.getInt();
                if (value == fromIndex) {
                    this.setValue(Value.Int(toIndex));
                }
                else if (value > fromIndex && value <= toIndex){
                    this.setValue(Value.Int(value - 1));
                }

            } else if (fromIndex > toIndex) {
                //-----------------------------------
                // Go from fromIndex - 1 down to toIndex, moving each entry to index + 1 (empty if it has no value)
                //
                for (int i = fromIndex -1 ; i >= toIndex; i--) {
                    // Example moving row 3 to row 1: row 2 goes to row 3, row 1 goes to row 2, and
                    // the saved row 3 then lands in row 1.
                    for (Point p1 : page.points) {
                        int groupNumberValue = _templateStartIndex + i;
                        String key = _templatePointName + "." + groupNumberValue + "." + p1.name;
                        String keyP = _templatePointName + "." + (groupNumberValue + 1) + "." + p1.name;
                        Point current = project.findPointByName(key);
                        Point old = project.findPointByName(keyP);
                        if (current.value == null) {
                            old.setValue(Value.MakeEmpty());
                        } else {
                            old.setValue(current.value);
                        }
                    }
                }
                for (Point p1 : page.points) {
                    int groupNumberValue = _templateStartIndex + fromIndex;
                    int groupNumberValue2 = _templateStartIndex + toIndex;
                    String key = _templatePointName + "." + groupNumberValue + "." + p1.name;
                    String toKey = _templatePointName + "." + groupNumberValue2 + "." + p1.name;
                    Value v = fromIndexCopiedValues.get(key);
                    Point to = project.findPointByName(toKey);
                    to.setValue(v);

                }

                // Moving 3 to 1 turns a value of 3 into 1, values 1 and 2 become 2 and 3, and any
                // other value stays as it is.
                int value = this.value.getInt();
                if (value == fromIndex) {
                    this.setValue(Value.Int(toIndex));
                }
                else if (value >= toIndex && value < fromIndex){
                    this.setValue(Value.Int(value + 1));
                }
            }
        }

    }

    //---------------------------------------
    // GridPointGestureListener
    //
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag on the given row through the touch helper made in createView.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Each move the adapter reports reshuffles the stored values right away, then the rows are
        // recounted and pushed to the adapter.
        resequenceActivityFromIndexToIndex(fromPosition, toPosition);
    }

    @Override
    public void onClick(int position) {
        // Row taps from the adapter go through onTapRow, so reorder mode still blocks them.
        onTapRow(position);
    }

    //----------------------------------------------------
    // Grid heading custom resizing helpers
    //
    public int getHeadingColumnWidth(int index) {
        // Returns the laid-out width, which is 0 until the heading has gone through layout.
        TextView th = columnHeadingButtons.get(index);
        return th.getWidth();
    }

    void updateTableCellWidths() {
        // Hands the heading views to the adapter so that row cells can follow the current heading
        // widths.
        listViewAdapter.updateCellWidths(columnHeadingButtons);
    }

    //
    // N headers, n-1 positions
    // columnHeadingButtons, each heading has re position and rewidth
    // along width -> {TextViewWithSeparator} -> Need to increase/decrease size for 2 pt
    // along position -> need to increase move to left / right to expand
    void updateHeaderColumnWidths(int index, int newIndex, GridPointHeadingColumnGestureListener.DragDirection direction) {
        // Every heading's width is changed based on its position relative to the dragged one. Only
        // widths are applied through setWidth; the X values are only computed for the log lines.
        int headingCount = columnHeadingButtons.size();        //N

        // A Right drag grows the dragged heading and shrinks the others; any other direction does
        // the reverse.
        boolean shouldGrowWidth = direction == GridPointHeadingColumnGestureListener.DragDirection.Right;

        for (int i=0; i<headingCount; i++) {
            TextView t = columnHeadingButtons.get(i);
            int currentWidth = t.getWidth();
            float currentX = t.getX();
            int newWidth = currentWidth;
            float newX = currentX;

            //Expand selected header
            if (i == index ) {
                if (index == 0) {
                    // The first heading changes by (N-1)*2-1; with 4 headings that is 3*2-1 = 5
                    // pixels.
                    int gap = (headingCount - 1) * 2 - 1;
                    if (shouldGrowWidth) {
                        newWidth = currentWidth + gap;
                    }
                    else {
                        newWidth = currentWidth - gap;
                    }
                }
                else if (index == headingCount-1) {
                    int gap = (headingCount - 1) * 2 - 1;
                    if (shouldGrowWidth) {
                        newWidth = currentWidth + gap;
                        newX = currentX - gap;
                    }
                    else {
                        newWidth = currentWidth - gap;
                        newX = currentX + gap;
                    }
                }
                else {//1, 2, 3, 4 etc
                    // Example with 4 headings and index 1: gapLeft 1 and gapRight (4-1-1)*2+1-1 =
                    // 4, so the width changes by 4. For index 2: gapLeft 3 and gapRight 2+3-1 = 4.
                    float gapLeft = index * 2 - 1;
                    float gapRight = (headingCount - index - 1) * 2 + gapLeft - 1;
                    if (shouldGrowWidth) {
                        newWidth = (int)(currentWidth + gapRight);
                        newX = currentX - gapLeft;
                    }
                    else {
                        newWidth = (int)(currentWidth - gapRight);
                        newX = currentX + gapLeft;
                    }
                }

                System.out.println(String.format("1 Label %d new width %d and x %f", i, newWidth, newX));
                t.setWidth(newWidth);
            }
            else {
                // The first heading gives up or takes back 1 pixel when another heading is
                // dragged.
                if (i == 0) {
                    //Reduce by 1
                    if (shouldGrowWidth) {
                        newWidth = currentWidth - 1;
                    } else {
                        newWidth = currentWidth + 1;
                    }
                }
                else if (i == headingCount) {
                    //Reduce by 1
                    if (shouldGrowWidth) {
                        newWidth = currentWidth - 1;
                        newX = currentX + 1;
                    } else {
                        newWidth = currentWidth + 1;
                        newX = currentX - 1;
                    }
                }
                else {
                    // Other headings change by 2 pixels, opposite to the dragged one. Example with
                    // 4 headings, index 3 and i = 2: gapLeft 1 and gapRight 1*2-1 = 1.
                    float gapLeft = i - 1;
                    float gapRight;
                    if (i < index) {
                        gapRight = gapLeft * 2 - 1;
                        if (shouldGrowWidth) {
                            newX = currentX - gapRight;
                            newWidth = currentWidth - 2;
                        } else {
                            newX = currentX + gapRight;
                            newWidth = currentWidth + 2;
                        }
                    } else {
                        gapRight = (headingCount - gapLeft - 1) * 2 + 1;
                        if (shouldGrowWidth) {
                            newX = currentX + gapRight;
                            newWidth = currentWidth - 2;
                        } else {
                            newX = currentX - gapRight;
                            newWidth = currentWidth + 2;
                        }
                    }
                }

                System.out.println(String.format("2 Label %d new width %d and x %f", i, newWidth, newX));
                t.setWidth(newWidth);
            }

            // Second pass: the selected header restarts from its view, the others continue from the first pass
            if (i == index ) {
                currentWidth = t.getWidth();
                currentX = t.getX();
                newWidth = currentWidth;
                newX = currentX;

                if (index == 0) {
                    int gap = (headingCount - 1) * 2 - 1;
                    if (shouldGrowWidth) {
                        newWidth = currentWidth + gap;
                    }
                    else {
                        newWidth = currentWidth - gap;
                    }
                }
                else if (index == headingCount-1) {
                    int gap = (headingCount - 1) * 2 - 1;
                    if (shouldGrowWidth) {
                        newWidth = currentWidth + gap;
                        newX = currentX - gap;
                    }
                    else {
                        newWidth = currentWidth - gap;
                        newX = currentX + gap;
                    }
                }
                else {//1, 2, 3, 4 etc
                    float gapLeft = index * 2 - 1;
                    float gapRight = (headingCount - index - 1) * 2 + gapLeft - 1;
                    if (shouldGrowWidth) {
                        newWidth = (int)(currentWidth + gapRight);
                        newX = currentX - gapLeft;
                    }
                    else {
                        newWidth = (int)(currentWidth - gapRight);
                        newX = currentX + gapLeft;
                    }
                }

                System.out.println(String.format("3 Label %d new width %d and x %f", i, newWidth, newX));
                t.setWidth(newWidth);
            }
            else {
                // In this pass heading 1 takes the 1-pixel branch, and heading 0 falls to the
                // general branch below, which changes it by 2.
                if (i == 1) {
                    //Reduce by 1
                    if (shouldGrowWidth) {
                        newWidth = newWidth - 1;
                    } else {
                        newWidth = newWidth + 1;
                    }
                }
                else if (i == headingCount) {
                    //Reduce by 1
                    if (shouldGrowWidth) {
                        newWidth = newWidth - 1;
                        newX = newX + 1;
                    } else {
                        newWidth = newWidth + 1;
                        newX = newX - 1;
                    }
                }
                else {
                    float gapLeft = i - 1;
                    float gapRight;
                    if (i < index) {
                        gapRight = gapLeft * 2 - 1;
                        if (shouldGrowWidth) {
                            newX = newX - gapRight;
                            newWidth = newWidth - 2;
                        } else {
                            newX = newX + gapRight;
                            newWidth = newWidth + 2;
                        }
                    } else {
                        gapRight = (headingCount - gapLeft - 1) * 2 + 1;
                        if (shouldGrowWidth) {
                            newX = newX + gapRight;
                            newWidth = newWidth - 2;
                        } else {
                            newX = newX - gapRight;
                            newWidth = newWidth + 2;
                        }
                    }
                }

                System.out.println(String.format("4 Label %d new width %d and x %f", i, newWidth, newX));
                t.setWidth(newWidth);
            }
        }
    }

    //------------------------------------------------
    // Helper
    //
    private int colorFromInt(int styleColor) {
        // Stored colours are in 0xBBGGRR order
        String c = String.format("#%06X", 0xFFFFFF & styleColor);
        // A full int of 0 returns black straight away. Otherwise the low 24 bits are read as blue,
        // green, red: 0x0000FF gives "#0000FF", so b = 0, g = 0, r = 255, which is pure red.
        if (styleColor != 0) {
            // The characters after '#' are split into pairs at offsets 1, 3 and 5, each parsed as
            // hex.
            Integer b = Integer.valueOf( c.substring( 1, 3 ), 16 );
            Integer g = Integer.valueOf( c.substring( 3, 5 ), 16 );
            Integer r = Integer.valueOf( c.substring( 5, 7 ), 16 );

            int color = Color.rgb( r.intValue(), g.intValue(), b.intValue());
            return color;
        }

        return Color.BLACK;
    }

    @Override
    public boolean canCreateNewEntry(int index) {
        // With startIndex 1 and 10 slots the last group is 10 and the bound is 11, so index 5
        // qualifies (6 < 11) while index 10 does not. The table must also be editable and have
        // free slots.
        int lastAvailableEntryIndex = _templatePoint.numberOfOccurrences+_templatePoint.startIndex;
        int nextIndex = index + 1;
        return !_isReadOnly && _numOfActivities < _maxNumOfActivities && nextIndex < lastAvailableEntryIndex;
    }

    @Override
    public boolean canGoToPreviousEntry(int index) {
        int firstAvailableEntryIndex = _templateStartIndex;
        int previousIndex = index - 1;
        // With startIndex 1, index 2 can go back to group 1, while index 1 cannot because 0 < 1.
        return previousIndex >= firstAvailableEntryIndex;
    }

    @Override
    public boolean canGoToNextEntry(int index) {
        int lastAvailableEntryIndex = _templatePoint.numberOfOccurrences+_templatePoint.startIndex;
        int nextIndex = index + 1;
        // Both limits apply: the next group must exist, and it may be at most the slot just past
        // the counted entries. With startIndex 1 and 3 entries, index 3 can move to 4, but index 4
        // cannot move to 5.
        return nextIndex < lastAvailableEntryIndex && nextIndex <= _templatePoint.startIndex + _numOfActivities;
    }

    @Override
    public String validateCreateNewEntry(int index) {
        // Reports an incomplete entry only when the index is the empty slot just past the counted
        // activities.
        if (index == _templatePoint.startIndex + _numOfActivities) {
            // With startIndex 1 and 3 entries, index 4 returns the incomplete-entry message, and
            // every other index returns null.
            return Language.get("Template.ValidationErrorIncompleteEntry");
        }

        return null;
    }

    private int getGravityFromTextAlignmentValue(int alignmentInt) {
        // Stored alignment 1 centres horizontally, 2 aligns right, and any other value, 0
        // included, aligns left.
        switch (alignmentInt) {
            case 1:
                return Gravity.CENTER_HORIZONTAL;
            case 2:
                return Gravity.RIGHT;
        }

        return Gravity.LEFT;
    }

}
