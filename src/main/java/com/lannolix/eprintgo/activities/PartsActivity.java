/*
 * Shows the shared static list of parts in a divided, vertical RecyclerView through PartsAdapter,
 * with an action-bar item that toggles the selection of every part. start() only launches the
 * Intent, so the list comes from the static parts field, which must be filled before launch. When
 * that field is null, onCreate logs the current productInfo to Firebase Analytics and puts an
 * empty list in its place. Alerts are registered only between onResume and onPause.
 */
package com.lannolix.eprintgo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.PartsAdapter;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.models.Part;
import com.lannolix.eprintgo.models.Product;
import com.lannolix.eprintgo.models.ProductInfo;

import java.util.ArrayList;

public class PartsActivity extends EPrintActivity {
	private static final String TAG = "PartsActivity";
	private PartsAdapter partsAdapter;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * The one part that selectAllParts leaves selected when it clears the selection.
	 */
	public static Part currentPart;
	/**
	 * Shared by the adapter and selectAllParts, which change the isSelected flags of these same
	 * objects.
	 */
	public static ArrayList<Part> parts = null;
	public static Product product;
	public static ProductInfo productInfo;

	/**
	 * Toggles the whole list: if every part is already selected, all but currentPart are cleared,
	 * otherwise all are selected. For example, with three parts of which two are selected, the
	 * first press selects all three and a second press leaves only currentPart selected. On an
	 * empty list allSelected stays true, nothing changes and only the analytics event fires.
	 */
	private void selectAllParts() {
		boolean allSelected = true;

		// find out if all parts are selected or not
		for (Part part : parts) {
			// Once one unselected part is found the flag stays false, though the loop still visits
			// the remaining parts.
			if (allSelected && !part.isSelected) {
				allSelected = false;
			}
		}

		if (allSelected) {
			// deselect all parts except the current one
			for (Part part : parts) {
				if (part != currentPart) {
					part.isSelected = false;
				}
			}
		} else {
			// select all
			for (Part part : parts) {
				part.isSelected = true;
			}
		}

		// refresh list of parts shown to the user
		partsAdapter.updateParts(parts);

		if (parts.size() == 0) {
			Bundle firebaseBundle = new Bundle();
			mFirebaseAnalytics.logEvent("no_parts_b", firebaseBundle);
		}
	}

	public static void start(Context context) {
		Intent starter = new Intent(context, PartsActivity.class);
		context.startActivity(starter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parts);


		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		initToolbar();

		// Any NullPointerException from the action bar setup is logged and skipped, so the list is
		// still built.
		try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// Show the back button in the action bar
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
		} catch (NullPointerException e) {
			Log.i(TAG, e.getLocalizedMessage());
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.parts_recycler_view);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
		partsAdapter = new PartsAdapter(parts);
		recyclerView.setAdapter(partsAdapter);

		// A missing list is logged together with whatever product info is set, then replaced so
		// that later code and selectAllParts can iterate it.
		if (parts == null) {
			Bundle firebaseBundle = new Bundle();
			if (productInfo != null) {
				firebaseBundle.putString("productId", productInfo.realmGet$productId());
				firebaseBundle.putString("partId", productInfo.realmGet$partId());
				firebaseBundle.putString("partName", productInfo.realmGet$partName());
				firebaseBundle.putString("title", productInfo.realmGet$title());
				firebaseBundle.putBoolean("downloaded", productInfo.realmGet$downloaded());
			}
			mFirebaseAnalytics.logEvent("no_parts_b", firebaseBundle);
			parts = new ArrayList<>();
		}

		// This also fires for the list just created above, so a null list logs both no_parts_b and
		// no_parts_a.
		if (parts.size() == 0) {
			Bundle firebaseBundle = new Bundle();
			mFirebaseAnalytics.logEvent("no_parts_a", firebaseBundle);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.parts_select_all_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.parts_select_all) {
			selectAllParts();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Alerts.register(this);
	}

	@Override
	protected void onPause() {
		Alerts.unregister(this);
		super.onPause();
	}


	@Override
	public boolean onSupportNavigateUp() {
		// The Up arrow in the action bar behaves exactly like the back button.
		onBackPressed();
		return true;
	}

}
