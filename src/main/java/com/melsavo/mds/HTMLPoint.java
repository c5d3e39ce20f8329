/*
 * Shows HTML text as a custom point inside a web view that has JavaScript enabled. The constructor
 * runs the license check for this point's class id, then reads the line count from the "size"
 * property and takes the point's default value as the fallback HTML. createView builds the web
 * view, loads either the current value or that fallback, sets its height and appends it to the
 * base view. updateDeps later pushes content through loadData, which does nothing until createView
 * has created the web view.
 */
package com.melsavo.mds;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlaria.client.ContentLicensing;
import com.quanolix.android.Application;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.TouchWebView;

public class HTMLPoint extends Point {
    public static final String CustomPointClassName = "HTML";
    public static final String CLSID = "f58b9d2a-5a7b-485b-80dd-50fcafdb6504";
    private TouchWebView mWebView;
    private ScrollView mScrollView;
    private String htmlData = "";
    private int htmlLineNumbers = 1;
    private String defaultValue = "";

    /**
     * The license check runs before any property is read, and anything it throws passes out of the
     * constructor through its throws clause.
     */
    public HTMLPoint(CustomPoint e) throws Exception {
        super(e);
        ContentLicensing.ensureLicensedCustomPoint(project, CLSID, CustomPointClassName);
        htmlData = "";
        // The line count defaults to 1; createView treats the value 10000 as a special case.
        htmlLineNumbers = e.getInt("size", 1);
        defaultValue = e.defaultValue().getString();
        htmlData = defaultValue;
    }

    @Override
    public View createView(Context context) {
        super.createView(context);

        // Default text size taken from a plain TextView
        TextView t = new TextView(context);
        // getTextSize returns pixels, so each requested line is given this many pixels of height.
        float fontSize = t.getTextSize();

        mScrollView = new ScrollView(context);
        TextView c = (TextView) view.getChildAt(0);

        mWebView = new TouchWebView(context);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setTag("web view");
        mWebView.setFocusable(true);

        if (value != null) {
            // The value is sent as base64 so that characters such as '#' or '%' are not read as
            // URL escapes; getBytes uses the platform default charset.
            String encodedHtml = Base64.encodeToString(value.toString()
                    .getBytes(), Base64.DEFAULT);
            mWebView.loadData(encodedHtml, "text/html", "base64");
        } else {
            mWebView.loadData(htmlData, "text/html", null);
        }

        // the height is the number of lines times the text size, unless it
        // is set to the maximum value (10000)
        if (htmlLineNumbers != 10000) {

            // For example, size 5 with a 42 px font gives a web view 210 px tall.
            LinearLayout.LayoutParams webViewLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    (int) (htmlLineNumbers * fontSize));
            mWebView.setLayoutParams(webViewLp);
        } else {
            // give the web view a fixed height derived from the screen height

            int wvHeight = Application.getDisplayMetrics().heightPixels - 150;
            // For example, a display 1920 px high gives 1920 - 150 = 1770 px.
            LinearLayout.LayoutParams webViewLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, wvHeight);
            mWebView.setLayoutParams(webViewLp);
        }

        // add the web view to the layout
        view.addView(mWebView);

        return view;
    }

    public void init() {
    }

    public void start() {
        super.start();
    }

    public void finish() {
        super.finish();
    }

    @Override
    public void onDep(Point src) {
    }

    @Override
    public void updateDeps() {
        // The current value is preferred, and the fallback HTML is used only while the value is
        // null.
        loadData(value != null ? value.toString() : htmlData);
    }

    public void refresh() {
        // Before createView the web view does not exist, so refresh does nothing.
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    public void loadData(String htmlData) {
        // The parameter shadows the field; null HTML, or a call made before the view exists, is
        // ignored. clearCache(true) also removes the cached files on disk.
        if (htmlData != null && mWebView != null) {
            mWebView.clearCache(true);
            mWebView.loadDataWithBaseURL("same://ur/l/tat/does/not/work", htmlData,
                    "text/html", "utf-8", null);
        }
    }

    public boolean isCustomPoint() {
        return true;
    }
}
