/*
 * View holder for one Part row in the parts list. bindPart stores the part and shows its selection
 * as a visible check on a grey background, or a hidden check on white. A click toggles the part's
 * isSelected flag on the same Part object the adapter's list holds. If that part is the last one
 * selected, the click shows an error alert instead of deselecting it.
 */
package com.lannolix.eprintgo;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.lannolix.eprintgo.models.Part;

public class PartHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private static final String TAG = "PartHolder";
	private Part part;
	private PartsAdapter partsAdapter;

	private final TextView partName;
	private final ImageView partCheck;
	private final RelativeLayout partContent;

	private Context context;

	/**
	 * The three child views and the context are looked up once per holder. The whole row is the
	 * click target, not just the check.
	 */
	public PartHolder(View itemView, PartsAdapter partsAdapter) {
		super(itemView);
		Log.i(TAG, "PartHolder Constructor");

		partName = itemView.findViewById(R.id.part_name);
		partCheck = itemView.findViewById(R.id.part_check);
		partContent = itemView.findViewById(R.id.part_content);
		context = itemView.getContext();
		this.partsAdapter = partsAdapter;

		itemView.setOnClickListener(this);
	}

	public void bindPart(Part part) {
		this.part = part;

		// Populate the part title label
		partName.setText(part.partName);

		// Display the selected state
		displayCheck();
	}

	/**
	 * INVISIBLE rather than GONE keeps the check's space, so the row layout doesn't shift when the
	 * selection toggles.
	 */
	private void displayCheck() {
		if (part.isSelected) {
			partCheck.setVisibility(View.VISIBLE);
			partContent.setBackgroundColor(ContextCompat.getColor(context, R.color.grey));
		} else {
			partCheck.setVisibility(View.INVISIBLE);
			partContent.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick");

		// Check we aren't deselecting the last selected part
		int currentlySelected = 0;
		// Selections are recounted over the adapter's current list on each click. With two
		// selected, clicking one deselects it and leaves one. With one selected, clicking it shows
		// the alert, and clicking an unselected part selects a second.
		for (Part p : partsAdapter.parts) {
			if (p.isSelected) {
				currentlySelected++;
			}
		}

		if (currentlySelected == 1 && this.part.isSelected) {
			// Do not allow deselection of last part
			showInvalidSelectionAlert(R.string.parts_alert_error);
		} else {
			// Toggle the selected state on the part
			this.part.isSelected = !this.part.isSelected;
			// Only this row is redrawn; the adapter is not notified, because only this holder's
			// view changed.
			displayCheck();
		}
	}

	private void showInvalidSelectionAlert(int messageId) {
		String title = context.getResources().getString(R.string.parts_alert_title);
		String message = context.getResources().getString(messageId);
		Alerts.displayError(context, title, message);
	}
}
