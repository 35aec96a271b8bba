/*
 * Drawer item that binds like its badgeable base class, then sets the name label's text appearance
 * to the CodeFont style.
 */
package com.lannolix.eprintgo;

import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;

import java.util.List;

public class EPrintDrawerItem extends AbstractBadgeableDrawerItem<EPrintDrawerItem> {
	@Override
	public void bindView(AbstractBadgeableDrawerItem.ViewHolder viewHolder, List payloads) {
		super.bindView(viewHolder, payloads);

		TextView name = viewHolder.itemView.findViewById(R.id.material_drawer_name);
		// This runs after super.bindView, so this style replaces the one the base binding applied
		// to the same label.
		TextViewCompat.setTextAppearance(name, R.style.CodeFont);
	}
}
