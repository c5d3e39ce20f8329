/*
 * Lists files from an ArrayAdapter of String arrays, showing element 1 as the file name and
 * element 2 as its path. getView inflates the item layout only when no recycled view is given and
 * otherwise reuses the one passed in.
 */
package net.garronor.mds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.garronor.iomobile.mda.R;

public class FileDownloadAdapter extends ArrayAdapter<String[]> {
    int resource;
    Context context;

    public FileDownloadAdapter(Context context, int resource, List<String[]> list) {
        super(context, resource, list);
        this.resource = resource;
        this.context = context;
    }



        /**
         * A new row inflates the resource into a fresh LinearLayout; a recycled row is cast to
         * LinearLayout, so it must come from this adapter. Every item needs at least three
         * elements, and element 0 is not shown.
         */
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            LinearLayout loginView;
            String[] vals = getItem(position);

            if (convertView == null) {
                loginView = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(resource, loginView, true);
            } else {
                loginView = (LinearLayout) convertView;
            }

            TextView fileName = (TextView) loginView.findViewById(R.id.fileName);
            TextView filePath = (TextView) loginView.findViewById(R.id.filePath);

            fileName.setText(vals[1].toString());
            filePath.setText(vals[2].toString());

            return loginView;
        }

}
