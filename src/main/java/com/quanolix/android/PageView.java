/*
 * Builds the vertical on-screen form for one Page: a header strip, an optional caption text, then
 * one child view per point, each created by the point itself. The three-argument constructor shows
 * every point of the page; the template constructor shows only the points of one template group,
 * named by a prefix such as "T.2.". When any of those points has content, it also drives the
 * hosting SessionActivity's delete button and adds previous, create and next buttons whose clicks
 * come back to onClick. Touches clear focus and hide the keyboard, and verify, hide and destroy
 * forward to the same point set.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaria.client.Template.TemplatePoint;
import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class PageView extends LinearLayout implements View.OnClickListener {
    private Button deleteEntryButton;
    private HeaderView header;
    public Page page;
    public int scrollViewResourceId;
    /**
     * Set only by the template constructor; isTemplatePageView makes getPagePoints return just the
     * group's points, using templateGroupPrefix.
     */
    private String templatePrefix;
    private int templateGroupIndex;
    private String templateGroupPrefix;
    private boolean isTemplatePageView;

    /**
     * Created only when the template constructor adds its entry-button row, so these stay null in
     * every other case.
     */
    Button previousEntryButton;
    Button createEntryButton;
    Button nextEntryButton;

    /**
     * Shows every point in page.points; the help popup is wired to the header, the caption and the
     * view itself only when the page has help text.
     */
    public PageView(Context context, Page pg, int scrollViewResourceId) {
        super(context);
        page = pg;
        this.scrollViewResourceId = scrollViewResourceId;

        setBaselineAligned(false);
        setOrientation(LinearLayout.VERTICAL);
        if (page.project.sideImage != null)
            setBackgroundDrawable(page.project.sideImage);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        header = new HeaderView(context);
        // This bottom margin applies to the header alone; a fresh params object is built next, so
        // the content views do not share it.
        params.setMargins(0, 0, 0, Point.dpi(6));
        addView(header, params);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View tv = null;
        if (page.text.length() > 0) {
            tv = new TextView(context);
            ((TextView)tv).setText(page.text);
            ((TextView)tv).setTypeface(page.project.fontNormal.getTypeface());
            ((TextView)tv).setTextSize(page.project.fontNormal.getTextSize());
            ((TextView)tv).setTextColor(page.project.captionColour);
            params.setMargins(Point.dpi(4), 0, Point.dpi(10), Point.dpi(10));
            addView(tv, params);
        }
        // margins for the point views
        params.setMargins(Point.dpi(4), 0, Point.dpi(10), Point.dpi(4));
        for (Point point : getPagePoints()) {
            // show() runs before createView for every point; a point whose createView returns null
            // gets no child view.
            point.show();
            View view = point.createView(context);
            if (view == null) {
                continue;
            }
            // The view is visible only when both flags are true; GONE also takes it out of layout,
            // so a hidden point uses no space.
            view.setVisibility((point.visible && point.runVisible) ? View.VISIBLE : View.GONE);
            addView(view, params);
        }


        // One listener instance is shared by the header, the caption and the page background, so a
        // tap on any of them opens the same help.
        if (page.help.length() > 0) {
            HelpPopup popup = new HelpPopup(header, page);
            header.setOnClickListener(popup);
            if (tv != null) {
                tv.setOnClickListener(popup);
            }
            setOnClickListener(popup);
        }
    }

    /**
     * Template variant: only points whose name starts with templatePrefix, a dot,
     * templateGroupIndex and a dot are shown; prefix "T" with index 2 gives "T.2.". isSavedEntry
     * decides whether the activity's previous, next and delete buttons are switched, and
     * canNavigate and canCreateNewEntry decide which of the three entry buttons appear.
     */
    public PageView(Context context, Page pg, int scrollViewResourceId, String templatePrefix, int templateGroupIndex, boolean isSavedEntry, boolean canNavigate, boolean canCreateNewEntry) {
        super(context);
        page = pg;
        this.scrollViewResourceId = scrollViewResourceId;
        this.templatePrefix = templatePrefix;
        this.templateGroupIndex = templateGroupIndex;
        templateGroupPrefix = String.format("%s.%d.", templatePrefix, templateGroupIndex);
        isTemplatePageView = true;

        setBaselineAligned(false);
        setOrientation(LinearLayout.VERTICAL);
        if (page.project.sideImage != null)
            setBackgroundDrawable(page.project.sideImage);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        header = new HeaderView(context);
        params.setMargins(0, 0, 0, Point.dpi(6));
        addView(header, params);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View tv = null;
        if (page.text.length() > 0) {
            tv = new TextView(context);
            ((TextView)tv).setText(page.text);
            ((TextView)tv).setTypeface(page.project.fontNormal.getTypeface());
            ((TextView)tv).setTextSize(page.project.fontNormal.getTextSize());
            ((TextView)tv).setTextColor(page.project.captionColour);
            params.setMargins(Point.dpi(4), 0, Point.dpi(10), Point.dpi(10));
            addView(tv, params);
        }
        // margins for the point views
        params.setMargins(Point.dpi(4), 0, Point.dpi(10), Point.dpi(4));
        String groupPrefix = String.format("%s.%d.", this.templatePrefix, this.templateGroupIndex);
        // Holds the prefixes of template points already met in this pass, and points under them
        // are skipped. With group "T.2.", a TemplatePoint "T.2.sub" whose templatePrefix is
        // "T.2.sub." adds that prefix, so a later "T.2.sub.0.x" does not get
        // setVisibilityForTemplateContent here.
        ArrayList<String> parentPrefixes = new ArrayList<String>();
        points: for (Point point: getPagePoints()) {
            if (!point.name.startsWith(groupPrefix)) {
                continue;
            }

            if (parentPrefixes.size() > 0) {
                boolean areChildPrefixes = false;
                for (String parentPrefix: parentPrefixes) {
                    if (point.name.startsWith(parentPrefix)) {
                        areChildPrefixes = true;
                        break;
                    }
                }
                if (areChildPrefixes) {
                    continue points;
                }
            }

            // A TemplatePoint itself still gets its visibility call below; only the points nested
            // under it are skipped.
            if (point instanceof TemplatePoint) {
                parentPrefixes.add(((TemplatePoint) point).templatePrefix);
            }
            point.setVisibilityForTemplateContent();
        }

        // The second pass builds views for every point in the group, nested ones included, and
        // records whether any point reports template-page content; that flag alone decides whether
        // the delete and entry buttons are set up.
        boolean hasContent = false;
        for (Point point : getPagePoints()) {
            if (!point.name.startsWith(groupPrefix)) {
                continue;
            }
            point.show();
            View view = point.createView(context);
            if (view == null) {
                continue;
            }
            view.setVisibility((point.visible && point.runVisible) ? View.VISIBLE : View.GONE);

            addView(view, params);

            if (!hasContent && point.hasContentForTemplatePage()) {
                hasContent = true;
            }
        }

        if (hasContent) {
            // The cast requires a SessionActivity as this view's context; any other context throws
            // ClassCastException when the group has content.
            final SessionActivity sessionActivity = (SessionActivity)getContext();
            final PageView pageView = this;
            // For an entry that is not saved, the activity's previous and next buttons are hidden,
            // and its delete button is shown and routed to this view's onClick.
            if (!isSavedEntry) {
                sessionActivity.btnPrevious.setVisibility(View.GONE);
                sessionActivity.btnNext.setVisibility(View.GONE);
                sessionActivity.btnDelete.setVisibility(View.VISIBLE);
                sessionActivity.btnDelete.setOnClickListener(pageView);
            }
            if (canCreateNewEntry || canNavigate) {
                LinearLayout buttonLayout = new LinearLayout(context);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                previousEntryButton = new Button(context);
                previousEntryButton.setText(Language.get("Template.PreviousButton"));
                createEntryButton = new Button(context);
                createEntryButton.setText(Language.get("Template.CreateButton"));
                nextEntryButton = new Button(context);
                nextEntryButton.setText(Language.get("Template.NextButton"));
                LinearLayout horizontalButtonLayout = new LinearLayout(context);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                buttonParams.weight = 1.0f;
                // The anonymous list subclass with an initializer block fixes the left-to-right
                // order previous, create, next; all three share one params object with weight 1
                // and this view as click listener.
                ArrayList<Button> buttons = new ArrayList<Button>() {{add(previousEntryButton); add(createEntryButton); add(nextEntryButton);}};
                for (Button button: buttons) {
                    horizontalButtonLayout.addView(button, buttonParams);
                    button.setOnClickListener(pageView);
                }
                // All three buttons start GONE and are shown per flag. Their enabled state then
                // comes from the delegate for this group index, so a visible button can still be
                // disabled.
                previousEntryButton.setVisibility(View.GONE);
                nextEntryButton.setVisibility(View.GONE);
                createEntryButton.setVisibility(View.GONE);
                if (canCreateNewEntry) {
                    createEntryButton.setVisibility(View.VISIBLE);
                    createEntryButton.setEnabled(false);
                    if (sessionActivity.delegate.canCreateNewEntry(templateGroupIndex)) {
                        createEntryButton.setEnabled(true);
                    }
                }

                if (canNavigate) {
                    previousEntryButton.setVisibility(View.VISIBLE);
                    nextEntryButton.setVisibility(View.VISIBLE);
                    previousEntryButton.setEnabled(false);
                    nextEntryButton.setEnabled(false);
                    if (sessionActivity.delegate.canGoToPreviousEntry(templateGroupIndex)) {
                        previousEntryButton.setEnabled(true);
                    }
                    if (sessionActivity.delegate.canGoToNextEntry(templateGroupIndex)) {
                        nextEntryButton.setEnabled(true);
                    }
                }
                buttonLayout.addView(horizontalButtonLayout);
                addView(buttonLayout);
            }
        }

        if (page.help.length() > 0) {
            HelpPopup popup = new HelpPopup(header, page);
            header.setOnClickListener(popup);
            if (tv != null) {
                tv.setOnClickListener(popup);
            }
            setOnClickListener(popup);
        }
    }

    /**
     * Every point appends its problems to one shared list, in point order; an empty result means
     * no point reported a problem. In template mode only the group's points are checked.
     */
    public List<Point.VerifyProblem> verify() {
        ArrayList<Point.VerifyProblem> result = new ArrayList<Point.VerifyProblem>();
        for (Point point : getPagePoints()) {
            point.verify(result);
        }
        return result;
    }

    /**
     * hide and destroy walk the same set as getPagePoints, so in template mode points outside the
     * group are left untouched.
     */
    public void hide() {
        for (Point point : getPagePoints()) {
            point.hide();
        }
    }

    public void destroy() {
        for (Point point : getPagePoints()) {
            point.destroyView();
        }
    }

    /**
     * Moves focus onto the header before clearing it from the focused field, and forgets that
     * field in the project, then hides the soft keyboard. Returning false reports the touch as
     * unhandled by this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View focussedView = page.project.getFocussedView();
        if (focussedView != null) {
            header.setFocusable(true);
            header.requestFocus();
            focussedView.clearFocus();
            page.project.setFocussedView(null);
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        return false;
    }

    /**
     * With autoScroll on, finds the point whose own view is the child gaining focus and calls its
     * focus(); only direct children can match, and the parent behaviour runs in every case.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        if (page.project.autoScroll) {
            for (Point point: getPagePoints()) {
                if (point.view == child) {
                    point.focus();
                    break;
                }
            }
        }
        super.requestChildFocus(child, focused);
    }

    /**
     * Tells buttons apart only by their visible text compared with localized labels, so the
     * activity's delete button and the three entry buttons are matched by caption. A click on a
     * view that is not a Button does nothing here.
     */
    @Override
    public void onClick(View button) {
        if (button instanceof Button) {
            final SessionActivity sessionActivity = (SessionActivity)getContext();
            Button trueButton = (Button)button;
            // Deletion asks for confirmation in a dialog that cannot be cancelled; only the Yes
            // button reaches confirmedDeleteEntry.
            if (trueButton.getText().equals(Language.get("System.Delete"))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(button.getContext());
                builder.setMessage(Language.get("TimeLinePoint.ConfirmDeleteMessage"));
                builder.setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sessionActivity != null) {
                            sessionActivity.confirmedDeleteEntry();
                        }
                    }
                });
                builder.setNegativeButton(Language.get("System.No"), null);
                builder.setCancelable(false);
                builder.show();
            } else if (trueButton.getText().equals(Language.get("Template.PreviousButton"))) {
                sessionActivity.onTappedPreviousButton();
            } else if (trueButton.getText().equals(Language.get("Template.NextButton"))) {
                sessionActivity.onTappedNextButton();
            } else if (trueButton.getText().equals(Language.get("Template.CreateButton"))) {
                // The delegate returns null when a new entry may be created; any other string is
                // shown as the error text, and the create step is not taken.
                String errorMessage = sessionActivity.delegate.validateCreateNewEntry(templateGroupIndex);
                if (errorMessage != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(button.getContext());
                    builder.setTitle(Language.get("System.Error"));
                    builder.setMessage(errorMessage);
                    builder.setNegativeButton(Language.get("System.OK"), null);
                    builder.show();
                } else {
                    sessionActivity.onTappedCreateButton();
                }
            }
        }
    }

    /**
     * The output width is always maxImageSize. When the source is wider, the height is divided by
     * the integer ratio: 1000x600 with max 400 gives ratio 2 and 400x300. When it is not wider,
     * the height stays maxImageSize, so 300x200 with max 400 becomes 400x400.
     */
    public static Bitmap scaleDown(Bitmap realImage, int maxImageSize) {
        int oldWidth = realImage.getWidth();
        int oldHeight = realImage.getHeight();

        int newWidth = maxImageSize;
        int newHeight = maxImageSize;

        if (oldWidth > maxImageSize) {
            int scale = oldWidth / maxImageSize;
            newHeight = oldHeight / scale;
        }

        return Bitmap.createScaledBitmap(realImage, newWidth, newHeight, false);
    }

    /**
     * Limits the longer side to maxImageSize and keeps the aspect ratio, returning the same Bitmap
     * object when that side already fits. Landscape 800x600 with max 400 gives a height of
     * 600*400/800 = 300; portrait 600x1200 with max 300 gives a width of 600*300/1200 = 150.
     * filter is passed to createScaledBitmap to choose bilinear filtering.
     */
    public static Bitmap getScaledDownBitmap(Bitmap realImage, int maxImageSize, boolean filter) {
        int oldWidth = realImage.getWidth();
        int oldHeight = realImage.getHeight();

        int newWidth = maxImageSize;
        int newHeight = maxImageSize;

        if  ((oldWidth > oldHeight) && (oldWidth > maxImageSize)) {
            // landscape
            newWidth  = maxImageSize;
            // Converting to float before multiplying keeps the ratio from being cut off by integer
            // division; the final cast truncates toward zero.
            newHeight = (int) (((float) oldHeight) * maxImageSize / oldWidth);
        } else if ((oldWidth > oldHeight) && (oldWidth <= maxImageSize)){
            // The early return matters: without it the portrait and square tests would both fail,
            // and the image would be scaled to maxImageSize on both sides.
            return realImage;
        }

        if  ((oldWidth < oldHeight) && (oldHeight > maxImageSize)) {
            // portrait
            newHeight = maxImageSize;
            newWidth = (int) (((float) oldWidth) * maxImageSize / oldHeight);
        } else if ((oldWidth < oldHeight) && (oldHeight <= maxImageSize)){
            return realImage;
        }

        if  ((oldWidth == oldHeight) && (oldWidth > maxImageSize)) {
            // square
            newWidth  = maxImageSize;
            newHeight = maxImageSize;
        } else if ((oldWidth == oldHeight) && (oldWidth <= maxImageSize)){
            return realImage;
        }

        realImage = Bitmap.createScaledBitmap(realImage, newWidth, newHeight, filter);
        return realImage;
    }


    /**
     * Caption strip styled from the project's title paint and aligned right. Its height is fixed
     * to the bottom edge of the background image's bounds, and unlike sideImage, backgroundImage
     * is used without a null check. It is drawn on a software layer.
     */
    private class HeaderView extends AppCompatTextView {
        public HeaderView(Context context) {
            super(context);
            setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            setTypeface(page.project.titlePaint.getTypeface());
            setTextSize(page.project.titlePaint.getTextSize());
            setTextColor(page.project.titlePaint.getColor());
            setPadding(0, Point.dpi(-5), Point.dpi(8), 0);
            setText(page.caption);
            setBackgroundDrawable(page.project.backgroundImage);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setMinimumHeight(page.project.backgroundImage.getBounds().bottom);
            setHeight(page.project.backgroundImage.getBounds().bottom);
        }
    }

    /**
     * The single source of points for every loop in this class, so construction, verify, hide,
     * destroy and focus handling all use the same set.
     */
    private ArrayList<Point> getPagePoints() {
        if (isTemplatePageView) {
            return page.getPointsForTemplateGroup(templateGroupPrefix);
        } else {
            return page.points;
        }
    }
}
