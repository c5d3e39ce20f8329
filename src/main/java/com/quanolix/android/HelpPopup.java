/*
 * Click listener that opens a dialog showing a point's or page's help text as HTML, titled with
 * the caption's text at the moment of the click. Background and text colours are copied from the
 * owning project when the popup is built; they are public, so they can be changed before a click.
 * Tapping the text or outside the dialog closes it.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;

public class HelpPopup implements View.OnClickListener {

	public int backgroundColour;
	public int textColour;

	private final TextView caption;
	private final String help;

	public HelpPopup(final TextView caption, final Point point) {
		this.caption = caption;
		this.help = point.help;
		this.backgroundColour = point.project.backgroundColour;
		this.textColour = point.project.captionColour;
	}

	public HelpPopup(final TextView caption, final Page page) {
		this.caption = caption;
		this.help = page.help;
		this.backgroundColour = page.project.backgroundColour;
		this.textColour = page.project.captionColour;
	}

	@Override
	public void onClick(View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

		alertDialogBuilder.setTitle(this.caption.getText());
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);

		final AlertDialog alertDialog = alertDialogBuilder.create();

		ScrollView scrollView = new ScrollView(view.getContext());
		TextView helpTextView = new TextView(view.getContext());

		// Blank lines are collapsed before newlines become <br>, so "a\n\nb" shows as two lines
		// with no gap; other HTML in the help is rendered, not escaped.
		String html = this.help.replace("\n\n", "\n");
		html = html.replace("\n", "<br>");
		helpTextView.setText(Html.fromHtml(html));

		helpTextView.setOnClickListener(new DialogCloser(alertDialog));
		helpTextView.setPadding(10, 10, 10, 10);
		helpTextView.setBackgroundColor(this.backgroundColour);
		helpTextView.setTextColor(this.textColour);

		// Zero spacing lets the coloured text view fill the dialog's content area.
		alertDialog.setView(scrollView, 0, 0, 0, 0);
		scrollView.addView(helpTextView);

		alertDialog.setCanceledOnTouchOutside(true);

		alertDialog.show();
	}

	/**
	 * Inner listener holding the one dialog it dismisses.
	 */
	private class DialogCloser implements View.OnClickListener {
		private final AlertDialog dialog;

		public DialogCloser(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			dialog.dismiss();
		}
	}
}
