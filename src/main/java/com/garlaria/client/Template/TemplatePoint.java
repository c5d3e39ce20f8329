/*
 * Reads a template's settings from a CustomPoint: which template page to repeat, how many times,
 * which content page it goes to, a visibility flag and the starting index, with the point's own
 * name kept as the prefix. The template and content pages are looked up through the project by uid
 * on first request and then cached. The names of sequence number points on the template page are
 * gathered once from that page and reused.
 */
package com.garlaria.client.Template;

import android.content.Context;
import android.view.View;

import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;

import java.util.ArrayList;

public class TemplatePoint extends Point {
    public static final String CLSID = "58bb180a-53ee-4378-b3ac-c76997829c8b";

    public int templatePageUnique;
    public int numberOfOccurrences;
    public int contentPageUnique;
    public boolean allVisible;
    public String templatePrefix;
    public int startIndex;

    private Page contentPage;

    private Page templatePage;
    private ArrayList<String> sequenceNumberPointNames;

    public TemplatePoint(CustomPoint point) throws Exception {
        super(point);
        this.templatePageUnique = point.getInt("template_page_uid", 0);
        this.numberOfOccurrences = point.getInt("occurrences", 0);
        this.contentPageUnique = point.getInt("content_page_uid", 0);
        this.allVisible = point.getBool("all_visible", false);
        // super(point) has already run, so this copies whatever name it set.
        this.templatePrefix = this.name;
        this.startIndex = point.getInt("start_index", 1);
    }


    @Override
    public View createView(Context context) {
        return null;
    }


    public Page getTemplatePage() {

        // Only a non-null result is cached; if the lookup finds nothing, the next call searches
        // again.
        if (this.templatePage == null) {
            this.templatePage = this.project.findTemplatePageByUid(this.templatePageUnique);
        }

        return this.templatePage;
    }

    public Page getContentPage() {

        if (this.contentPage == null) {

            this.contentPage = this.project.findPageByUid(this.contentPageUnique);

        }

        return this.contentPage;
    }


    public boolean hasAssociatedSequenceNumberPoints() {
        return this.getAssociatedSequenceNumberPoints().size() > 0;
    }

    public ArrayList<String> getAssociatedSequenceNumberPoints() {

        // Built on the first call only, so points added to the template page afterwards are not
        // picked up, and the same list object is handed to every caller.
        if (this.sequenceNumberPointNames == null) {

            this.sequenceNumberPointNames = new ArrayList<String>();

            ArrayList<Point> pointsOnTemplatePage = this.getTemplatePage().points;
            for (int p = 0; p < pointsOnTemplatePage.size(); ++p) {
                Point point = pointsOnTemplatePage.get(p);
                String pointName = point.name;

                boolean isSequenceNumberPoint = this.isSequenceNumberPoint(pointName);
                if (isSequenceNumberPoint) {
                    this.sequenceNumberPointNames.add(pointName);
                }

            }

        }

        return this.sequenceNumberPointNames;
    }


    public boolean isSequenceNumberPoint(String pointName) {

        return pointName.startsWith("__template_sequence_number__");
    }

}
