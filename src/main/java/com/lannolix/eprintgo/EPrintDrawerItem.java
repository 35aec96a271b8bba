package com.lannolix.eprintgo;

import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import d.d.c.r.a_2;

import java.util.List;

public class EPrintDrawerItem extends a_2<EPrintDrawerItem> {
	/**
	 * Runs after the base binding, so the CodeFont appearance is applied last to the name label.
	 */
	@Override
	public void bindView(a_2.a_3 viewHolder, List payloads) {
		super.bindView(viewHolder, payloads);

		TextView name = viewHolder.itemView.findViewById(R.id.material_drawer_name);
		TextViewCompat.setTextAppearance(name, R.style.CodeFont);
	}
}
