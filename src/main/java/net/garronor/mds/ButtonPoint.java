/*
 * Renders a single-line button as a custom point; clicking it can jump to a project page, open a
 * URL, or do both. The constructor reads the text, style and action settings from the CustomPoint,
 * and keeps the bytes of a background image when a project property exists for the configured
 * image name. createView decodes and scales that image, styles the button, wraps it in a
 * horizontal layout added to the base view, and hides the caption view. onDep runs the same click
 * action when runVisible is set and the point is not visible.
 */
package net.garronor.mds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garlaria.client.ContentLicensing;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Point;

public class ButtonPoint extends Point implements View.OnClickListener {
    public static final String CustomPointClassName = "Button";
    public static final String CLSID = "e0c1dd0c-95ac-4740-85a8-540e13e9f686";
    private Button control = null;
    private int size;
    /**
     * The stored colour keeps red in its low byte, which is why createView passes it through
     * flipHex.
     */
    private int textColor = 0;
    private Bitmap backgroundBitmap = null;
    private Drawable backgroundDrawable = null;
    private int page = 0;
    private String url = null;
    private boolean italic = false;
    private int align = 0;
    private int fontSize = 0;
    private int textalign = 0;
    private byte[] bitmapSource = null;
    private String fontface = "Serif";
    private int underline = 0;
    private int strikeout = 0;
    private boolean showHeader = true;

    public ButtonPoint(CustomPoint cpt) throws Exception
    {
        super(cpt);
        //Check license
        ContentLicensing.ensureLicensedCustomPoint(project, CLSID, CustomPointClassName);
        this.caption = cpt.getString("label", "");
        this.name = cpt.getString("name", "");
        this.textColor = cpt.getInt("color", Color.BLACK);
        this.italic = cpt.getBool("italic", false);
        this.align = cpt.getInt("align", 0);
        this.textalign = cpt.getInt("textalign", 0);
        this.fontSize = cpt.getInt("font-size", 12);
        this.url = cpt.getString("url", "");
        this.page = cpt.getInt("page", 0);
        this.showHeader = cpt.getBool("show_headers", true);
        this.fontface = cpt.getString("font-face", "Serif");
        this.underline = cpt.getInt("underline", 0);
        this.strikeout = cpt.getInt("strikeout", 0);

        // Get the image for background
        String imageName = cpt.getString("image-name", "");
        // The image bytes come from a project property named "buttonpoint.image:" followed by the
        // image name; when no such property exists, no background is used.
        if (imageName != null && project.getProperty("buttonpoint.image:" + imageName) != null) {
            this.bitmapSource = project.getProperty("buttonpoint.image:" + imageName).getByteArray();
        }

    }

    public View createView(Context context) {
        // A positive size asks the base view for inline layout and leads to the minimum width set
        // further down.
        super.createView(context, size > 0);

        if (bitmapSource != null) {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
            backgroundBitmap = BitmapFactory.decodeByteArray(bitmapSource, 0,
                    bitmapSource.length);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            int width = backgroundBitmap.getWidth();
            int height = backgroundBitmap.getHeight();
            // Both axes use scaledDensity, so a 100x40 bitmap at density 2.0 becomes 200x80, with
            // filtering on.
            float scaleWidth = metrics.scaledDensity;
            float scaleHeight = metrics.scaledDensity;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
            // recreate the new Bitmap
            Bitmap resizedBitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, width,
                    height, matrix, true);
            backgroundDrawable = new BitmapDrawable(resizedBitmap);
        }


        LinearLayout hlay = new LinearLayout(context);

        control = new Button(context);

        control.setAllCaps(false);

        // The caption takes priority over the name, and when both are empty the button has no
        // text.
        if (caption.length() > 0) {
            control.setText(caption);
        } else {
            if (name.length() > 0) {
                control.setText(name);
            }
        }
        // Only the exact value 1 turns on underline or strike-through, and the two flags can be
        // combined.
        if (underline == 1) {
            control.setPaintFlags(control.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if (strikeout == 1) {
            control.setPaintFlags(control.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // textalign 1 centres the text, 2 aligns it right, and any other value aligns it left,
        // each centred vertically.
        if (textalign == 1) {
            control.setGravity(Gravity.CENTER);
        } else if (textalign == 2) {
            control.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            control.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        String hex = String.format("#%06X", 0xFFFFFF & textColor);
        // A colour of exactly 0 keeps the theme colour. The default Color.BLACK is 0xFF000000,
        // which is not 0, so it is applied and comes out as #000000.
        if (this.textColor != 0) {
            control.setTextColor(flipHex(hex));
        }

        // drop the minus sign from the font size and use it as an integer
        String s = String.valueOf(fontSize).replace("-", "");

        // setTextSize takes sp units, so a stored -14 gives 14 sp.
        control.setTextSize(Integer.valueOf(s));
        control.setLines(1);

        if (this.backgroundDrawable != null) {
            control.setBackgroundDrawable(backgroundDrawable);
        }

        int style = Typeface.NORMAL;
        // bold is inherited from Point and combines with italic to pick one of four typeface
        // styles.
        if (bold && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        }
        control.setTypeface(Typeface.DEFAULT, style);

        control.setOnClickListener(this);
        // The button keeps its natural width, fills the row height, and sits 2 dp from the left.
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lpc.leftMargin = dpi(2);
        hlay.addView(control, lpc);

        // lp is the same object as lpc, so the gravity set below applies to the button's params
        // and is also given to hlay.
        LinearLayout.LayoutParams lp = lpc;

        if (align == 1) { //ALALIGN_MIDDLE
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (align == 2) { //ALRIGHT
            lp.gravity = Gravity.RIGHT;
        } else { //ALLEFT
            lp.gravity = Gravity.LEFT;
        }

        hlay.setLayoutParams(lp);
        // For an inline point, getInlineWidth sets the row's minimum width and the row is indented
        // 8 dp.
        if (size > 0) {
            hlay.setMinimumWidth(getInlineWidth(size));
            LinearLayout.LayoutParams lplayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lplayout.leftMargin = dpi(8);
            view.addView(hlay, lplayout);
        } else {
            view.addView(hlay);
        }

        update();

        // This overrides the show_headers value read in the constructor, so the caption view is
        // hidden whenever it exists.
        showHeader = false;
        if (!showHeader && viewCaption != null) {
            viewCaption.setVisibility(View.GONE);
        }

        return view;
    }

    public boolean isCustomPoint() {
        return true;
    }

    public void destroyView() {
        super.destroyView();
        // Clearing the button makes any later update call return at once.
        control = null;
    }

    public void init() {
        super.init();
        update();
    }

    public void start() {
        super.start();
        update();
    }

    public void hide() {
        super.hide();
    }

    @Override
    public void setValue(Value v) {
        // update runs only when setValueInternal returns true.
        if (setValueInternal(v))
            update();
    }

    @Override
    public void onDep(Point src) {
        // view must exist because it is passed as the clicked view, and onClick takes its context
        // from it.
        if (runVisible && !visible && view != null) {
            this.onClick(view);
        }
    }

    private void update() {
        if (control == null)
            return;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        hideIME();
        // page holds a page's unique id, not its index; the first page whose id matches is opened,
        // and no match does nothing. The context must be a SessionActivity for the cast to work.
        if (page != 0) {

            SessionActivity act = (SessionActivity) v.getContext();
            for (int i = 0; i < project.pages.size(); i++) {
                if (project.pages.get(i).unique == page) {
                    act.gotoPage(i);
                    break;
                }
            }
        }

        // This check is separate from the page jump, so a single click can do both; any failure to
        // start the activity is swallowed.
        if (url.length() > 0) {
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(url));
                v.getContext().startActivity(myIntent);
            } catch (Exception ee) {
                // failure to open the URL is ignored
            }
        }
    }

    /**
     * Swaps red and blue: #0000FF gives R=0, G=0, B=255 and returns Color.rgb(255, 0, 0), which is
     * red.
     */
    public int flipHex(String hex) {

        Integer intR = Integer.valueOf((hex.substring(1, 3)), 16);
        Integer intG = Integer.valueOf((hex.substring(3, 5)), 16);
        Integer intB = Integer.valueOf((hex.substring(5, 7)), 16);
        return Color.rgb(intB, intG, intR);

    }
}
