/*
 * RecyclerView adapter over a public list of Part objects. Each PartHolder reads that list to
 * count selections and changes the Part flags directly. Rows are inflated from parts_item_row and
 * bound by position, and updateParts replaces the whole list.
 */
package com.lannolix.eprintgo;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lannolix.eprintgo.models.Part;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PartsAdapter extends RecyclerView.Adapter<PartHolder> {
	private static final String TAG = "PartsAdapter";

	public ArrayList<Part> parts;

	@SuppressLint("UseSparseArrays")
	private final Map<Integer, PartHolder> partHolders = new HashMap<Integer, PartHolder>();

	public PartsAdapter(ArrayList<Part> parts) {
		this.parts = parts;
	}

	@Override
	public PartHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.parts_item_row, parent, false);
		return new PartHolder(v, this);
	}

	/**
	 * The removal is signalled with the old count before the field is reassigned, then a full
	 * change is signalled for the new list.
	 */
	public void updateParts(ArrayList<Part> parts) {
		this.notifyItemRangeRemoved(0, getItemCount());
		this.parts = parts;
		this.notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(PartHolder holder, int position) {
		Part part = this.parts.get(position);
		holder.bindPart(part);
		// Bound holders are recorded by position, and a rebind at the same position replaces the
		// earlier holder.
		partHolders.put(position, holder);
	}

	@Override
	public int getItemCount() {
		// A null list is logged to Crashlytics and treated as having no rows instead of throwing.
		if(parts == null) {
			FirebaseCrashlytics.getInstance().log(TAG + ": No Parts");
			return 0;
		}
		return parts.size();
	}
}
