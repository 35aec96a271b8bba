/*
 * Shows the user's product library in two switchable lists: one of every product and one of
 * products stored on the device. Each list is fed from Realm query results whose change listeners
 * push fresh list copies into its adapter. onCreate runs init, which reads preferences and the
 * auth token, binds views, queries data, builds adapters and touch handling, then picks the
 * starting tab. initData must run before initRecyclerView because the adapters are built from its
 * results. On-device rows support swipe-to-delete, with a pending state held in isDeleting and
 * pendingDeletePosition until the deletion is confirmed, undone or committed by a tab change.
 */
package com.lannolix.eprintgo.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.PdfImport;
import com.lannolix.eprintgo.Preferences;
import com.lannolix.eprintgo.application.EPrintGoApplication;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.ProductInfo;
import com.lannolix.eprintgo.recyclerview.ProductInfoHolder;
import com.lannolix.eprintgo.recyclerview.ProductItemTouchHelperCallback;
import com.lannolix.eprintgo.recyclerview.ProductRecyclerAdapter;
import com.lannolix.eprintgo.recyclerview.RecyclerViewType;
import com.lannolix.eprintgo.swipe.SwipeToDismissTouchListener;
import com.lannolix.eprintgo.swipe.SwipeableItemClickListener;
import com.lannolix.eprintgo.swipe.adapter.RecyclerViewAdapter;

import io.realm.RealmResults;

import java.util.ArrayList;

public class ItemsActivity extends EPrintActivity {
	private static final String TAG = "ItemsActivity";
	/**
	 * Static, so it is shared across instances and readable from other classes; true from the
	 * moment a swipe leaves an on-device row awaiting deletion until that deletion is confirmed,
	 * undone or committed by switching tabs.
	 */
	public static boolean isDeleting;
	private ProductItemTouchHelperCallback itemsCallback;
	/**
	 * Tabs are looked up by ordinal, not by value: a "selectedTab" extra or stored index of 1
	 * gives Tab.values()[1], which is ITEMS_ON_DEVICE, and 2 gives IMPORT_PDF.
	 */
	public enum Tab {
		ALL_ITEMS(0),
		ITEMS_ON_DEVICE(1),
		IMPORT_PDF(3);
		private final int value;

		Tab(int value) {
			this.value = value;
		}
	}
	public Tab selectedTab;
	private ProductLibraryManager productLibraryManager = ProductLibraryManager.getInstance();

	private BottomNavigationView bottomNavigationView;

	private RecyclerView recyclerViewAllItems;
	private RecyclerView recyclerViewOnDevice;
	private LinearLayoutManager linearLayoutManagerAllItems;
	private LinearLayoutManager linearLayoutManagerOnDevice;
	private TextView noItemsTextView;
	private FloatingActionButton fabPdf;
	private PdfImport pdfImport;

	private ProductRecyclerAdapter allItemsRecyclerAdapter;
	private RealmResults<ProductInfo> allProductInfos;

	private ProductRecyclerAdapter onDeviceRecyclerAdapter;
	private RealmResults<ProductInfo> onDeviceProductInfos;

	private SwipeToDismissTouchListener<RecyclerViewAdapter> onDeviceSwipeTouchListener;
	private SwipeToDismissTouchListener<RecyclerViewAdapter> allItemsSwipeTouchListener;

	/**
	 * Adapter position of the on-device row awaiting deletion, or NO_POSITION when none is
	 * pending.
	 */
	private int pendingDeletePosition = RecyclerView.NO_POSITION;
	/**
	 * Lets initTouchListeners do its work once, so repeated setup does not stack duplicate touch
	 * and scroll listeners on the lists.
	 */
	private boolean touchListenersInitialized = false;

	// Timing values for the startup log output
	long startTime = 0L;
	long endTime = 0L;
	long elapsedTime = 0L;

	private void checkForNoItems() {
		// Posting to the main looper runs the check after the current work finishes, so it reads
		// item counts after adapter updates made in the same pass, and callers on any thread can
		// use it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Check which view is selected and update data accordingly
				if (selectedTab == Tab.ALL_ITEMS) {
					if (allItemsRecyclerAdapter.getItemCount() == 0) {
						Log.i(TAG,"NO ITEMS PURCHASED");
						noItemsTextView.setText(R.string.no_eprint_titles);
						recyclerViewAllItems.setVisibility(View.GONE);
						noItemsTextView.setVisibility(View.VISIBLE);

					} else {
						recyclerViewAllItems.setVisibility(View.VISIBLE);
						noItemsTextView.setVisibility(View.GONE);
					}
				} else if (selectedTab == Tab.ITEMS_ON_DEVICE) {
					if (onDeviceRecyclerAdapter.getItemCount() == 0) {
						Log.i(TAG,"NO ITEMS DOWNLOADED");
						noItemsTextView.setText(R.string.no_items_on_device);
						recyclerViewOnDevice.setVisibility(View.GONE);
						noItemsTextView.setVisibility(View.VISIBLE);
					} else {
						recyclerViewOnDevice.setVisibility(View.VISIBLE);
						noItemsTextView.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	private void checkSelectedTab() {
		startTime = System.nanoTime();
		// Default used when neither the intent nor the preferences name a tab.
		selectedTab = Tab.ALL_ITEMS;
		Bundle extras = getIntent().getExtras();
		// An explicit extra from start(Context, Tab) wins over the last tab the user picked, which
		// onBottomNavigationItemSelected stores as "0" or "1".
		if (extras != null && extras.containsKey("selectedTab")) {
			int selectedTabIndex = extras.getInt("selectedTab", 0);
			selectedTab = Tab.values()[selectedTabIndex];
		} else {
			String storedSelectedTab = preferences.read(R.string.last_list_view_key);
			// Only a non-empty stored value is parsed; otherwise ALL_ITEMS stays.
			if (!storedSelectedTab.equals("")) {
				int savedTabIndex = Integer.parseInt(storedSelectedTab);
				selectedTab = Tab.values()[savedTabIndex];
			}
		}
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "C: "+elapsedTime);
	}
	private void init() {
		context = this;
		// Preferences must exist before the token and user id are read below.
		initializePreferences();
		Alerts.register(this);
		//initialize global and local variables
		String launchUrl = "";
		String token = preferences.read(R.string.auth_token_key);
		String userID = preferences.read(R.string.musicrain_user_id_key);
		// Without a stored token the login screen is opened, but setup below still runs for this
		// screen.
		if (token.equals("")) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			Globals.authenticationToken = token;
			Globals.musicRainUserId = userID;
		}

		if (getIntent().getExtras() != null) {
			// A "launchUrl" extra, as LaunchActivity sets it, is opened with ACTION_VIEW after all
			// keys have been scanned.
			for (String key : getIntent().getExtras().keySet()) {
				if (key.equals("launchUrl")) {
					launchUrl = getIntent().getExtras().get(key).toString();
				}
				Log.d(TAG, "Key: " + key + " Value: " + getIntent().getExtras().get(key));
			}
		} // end if
		if (!launchUrl.equals("")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
			startActivity(intent);
		}
		// Created once here and reused by refreshData when it reattaches them.
		linearLayoutManagerAllItems = new LinearLayoutManager(this);
		linearLayoutManagerOnDevice = new LinearLayoutManager(this);
		initUI();
		startTime = System.nanoTime();
		initToolbar();
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "E1: "+elapsedTime);
		startTime = System.nanoTime();
		initDrawer();
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "E2: "+elapsedTime);
		// Must precede initRecyclerView, which builds its adapters from the query results set
		// here.
		initData();
		startTime = System.nanoTime();
		initRecyclerView();
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "I: "+elapsedTime);
		// Tab selection comes last because setSelectedTab drives the bottom navigation handler,
		// which uses the lists, adapters and touch callback built above.
		runOnUiThread(()->{
			initSelectedTab();
		});
	}
	private void initData() {
		startTime = System.nanoTime();
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "F: "+elapsedTime);
		startTime = System.nanoTime();
		if (allProductInfos != null) {
			// The results of an earlier call stop telling this screen of changes
			allProductInfos.removeAllChangeListeners();
			onDeviceProductInfos.removeAllChangeListeners();
		}
		// Each call re-queries for the current token, so a token stored after login is picked up
		// on resume or focus.
		allProductInfos = productLibraryManager.getAllProductInfosFromRealm(Globals.authenticationToken);
		// The handlers copy the live results into new lists before handing them to the adapters.
		allProductInfos.addChangeListener(productInfos -> onAllProductsChanged(productInfos));
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "G: "+elapsedTime);
		startTime = System.nanoTime();
		onDeviceProductInfos = productLibraryManager.getDownloadedProductInfosFromRealm(Globals.authenticationToken);
		onDeviceProductInfos.addChangeListener(productInfos -> onOnDeviceProductsChanged(productInfos));
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "H: "+elapsedTime);
	}
	private void initRecyclerView() {
		recyclerViewAllItems.setLayoutManager(linearLayoutManagerAllItems);
		recyclerViewOnDevice.setLayoutManager(linearLayoutManagerOnDevice);
		initTouchListeners();
		//Dividers
		DividerItemDecoration itemsDivider = new DividerItemDecoration(recyclerViewAllItems.getContext(), linearLayoutManagerAllItems.getOrientation());
		// The count check keeps repeated setup from drawing a second divider.
		if (recyclerViewAllItems.getItemDecorationCount() == 0)
		{
			recyclerViewAllItems.addItemDecoration(itemsDivider);
		}
		DividerItemDecoration userItemsDivider = new DividerItemDecoration(recyclerViewOnDevice.getContext(), linearLayoutManagerOnDevice.getOrientation());
		if (recyclerViewOnDevice.getItemDecorationCount() == 0)
		{
			recyclerViewOnDevice.addItemDecoration(userItemsDivider);
		}
		//Item touch handlers
		allItemsRecyclerAdapter = new ProductRecyclerAdapter(new ArrayList<>(allProductInfos));
		onDeviceRecyclerAdapter = new ProductRecyclerAdapter(new ArrayList<>(onDeviceProductInfos));
		checkForNoItems();
		// The item touch callback works on the on-device adapter and is attached to the on-device
		// list alone; its recyclerViewType is switched as tabs change.
		itemsCallback = new ProductItemTouchHelperCallback(onDeviceRecyclerAdapter);
		ItemTouchHelper downloadsTouchHelper = new ItemTouchHelper(itemsCallback);
		downloadsTouchHelper.attachToRecyclerView(recyclerViewOnDevice);
		recyclerViewOnDevice.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// canScrollVertically(1) is false when the list is at its bottom, so starting a
				// drag there hides the button; a drag starting at the top shows it again.
				if (!recyclerView.canScrollVertically(1) && fabPdf.isShown() && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					fabPdf.hide();
				} else if (!recyclerView.canScrollVertically(-1) && !fabPdf.isShown() && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					fabPdf.show();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Positive dy means scrolling down the list.
				if (dy > 0 && fabPdf.isShown()) {
					fabPdf.hide();
				}
				if (dy < 0 && !fabPdf.isShown()) {
					fabPdf.show();
				}
			}
		});
		recyclerViewAllItems.setAdapter(allItemsRecyclerAdapter);
		recyclerViewOnDevice.setAdapter(onDeviceRecyclerAdapter);
		// Matches the default ALL_ITEMS tab, with the import button hidden; setSelectedTab adjusts
		// both later.
		itemsCallback.recyclerViewType = RecyclerViewType.AllItems;
		fabPdf.hide();
	}
	private void initTouchListeners() {
		if (touchListenersInitialized) {
			return;
		}
		RecyclerViewAdapter allItemsAdapter = new RecyclerViewAdapter(recyclerViewAllItems);
		RecyclerViewAdapter onDeviceAdapter = new RecyclerViewAdapter(recyclerViewOnDevice);

		// canDismiss returns false, so rows in the all-items list never swipe away, and its other
		// callbacks do nothing.
		allItemsSwipeTouchListener = new SwipeToDismissTouchListener<>(allItemsAdapter, new SwipeToDismissTouchListener.DismissCallbacks<RecyclerViewAdapter>() {
			@Override
			public boolean canDismiss(int position) {
				return false;
			}

			@Override
			public void onDismiss(RecyclerViewAdapter view, int position) {

			}

			@Override
			public void onPendingDismiss(RecyclerViewAdapter recyclerView, int position) {

			}
		});
		allItemsSwipeTouchListener.setDismissDelay(3000);
		recyclerViewAllItems.setOnTouchListener(allItemsSwipeTouchListener);
		recyclerViewAllItems.addOnScrollListener((RecyclerView.OnScrollListener) allItemsSwipeTouchListener.makeScrollListener());
		// Row taps reach onAllItemsItemClick with the tapped view and adapter position.
		SwipeableItemClickListener allItemsClickListener = new SwipeableItemClickListener(this,
				(view, position) -> onAllItemsItemClick(view, position));
		recyclerViewAllItems.addOnItemTouchListener(allItemsClickListener);

		onDeviceSwipeTouchListener= new SwipeToDismissTouchListener<>(onDeviceAdapter, new SwipeToDismissTouchListener.DismissCallbacks<RecyclerViewAdapter>() {
			@Override
			public boolean canDismiss(int position) {
				return true;
			}

			// onPendingDismiss marks the row as awaiting deletion; this callback clears that
			// state, removes the row and rechecks the empty message.
			@Override
			public void onDismiss(RecyclerViewAdapter view, int position) {
				isDeleting = false;
				pendingDeletePosition = RecyclerView.NO_POSITION;
				removeItem(position);
				checkForNoItems();
			}

			@Override
			public void onPendingDismiss(RecyclerViewAdapter recyclerView, int position) {
				isDeleting = true;
				pendingDeletePosition = position;
			}
		});
		onDeviceSwipeTouchListener.setDismissDelay(3000);
		recyclerViewOnDevice.setOnTouchListener(onDeviceSwipeTouchListener);
		recyclerViewOnDevice.addOnScrollListener((RecyclerView.OnScrollListener) onDeviceSwipeTouchListener.makeScrollListener());
		// Taps go to onOnDeviceItemClick, which also handles the delete and undo buttons of a
		// pending row.
		SwipeableItemClickListener onDeviceClickListener = new SwipeableItemClickListener(this,
				(view, position) -> onOnDeviceItemClick(view, position));
		recyclerViewOnDevice.addOnItemTouchListener(onDeviceClickListener);

		touchListenersInitialized = true;
	}
	private void initUI() {
		startTime = System.nanoTime();
		setContentView(R.layout.activity_items);
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "D: "+elapsedTime);
		this.recyclerViewAllItems = findViewById(R.id.recyclerview_all_items);
		this.recyclerViewOnDevice = findViewById(R.id.recyclerview_on_device);
		this.noItemsTextView = findViewById(R.id.no_items);
		this.bottomNavigationView = findViewById(R.id.bottom_navigation);
		// Results of the import flow come back through onActivityResult, and the helper is
		// released in onDestroy.
		pdfImport = new PdfImport(this);
		fabPdf = findViewById(R.id.fabPdf); //can be showing when deleting or undeleting
		fabPdf.setOnClickListener(view -> onFabPdfClick(view));
	}
	private void initializeBottomNavigation() {
		startTime = System.nanoTime();
		// Registered before any setSelectedItemId call, so programmatic tab changes run the same
		// handler as taps.
		this.bottomNavigationView.setOnNavigationItemSelectedListener(view -> onBottomNavigationItemSelected(view));
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "J: "+elapsedTime);
	}
	private void initializePreferences() {
		startTime = System.nanoTime();
		this.preferences = new Preferences(context);
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "B: "+elapsedTime);
	}
	private void initSelectedTab() {
		// Reading the tab, registering the handler and selecting the tab must run in this order.
		checkSelectedTab();
		initializeBottomNavigation();
		startTime = System.nanoTime();
		setSelectedTab(selectedTab);
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "K: "+elapsedTime);
	}

	private void onAllProductsChanged(RealmResults<ProductInfo> productInfos) {
		Log.i(TAG,"ALL PRODUCT CHANGE");
		// While a download is in progress, change notifications do not redraw the all-items list;
		// refreshData later copies the latest results.
		if (!productLibraryManager.isCurrentlyDownloadingProduct) {
			allItemsRecyclerAdapter.updateProductInfos(new ArrayList<>(productInfos));
			checkForNoItems();
		}
	}
	private void onOnDeviceProductsChanged(RealmResults<ProductInfo> productInfos) {
		Log.i(TAG,"ON DEVICE PRODUCT CHANGE");
		// Likewise, on-device change notifications are ignored while sort indexes are being
		// rewritten.
		if (!productLibraryManager.isUpdatingSortIndexes) {
			onDeviceRecyclerAdapter.updateProductInfos(new ArrayList<>(productInfos));
			checkForNoItems();
		}
	}
	private void onAllItemsItemClick(View view, int position) {
		int id = view.getId();
		// The holder is looked up by adapter position; a null holder means the tap does nothing.
		ProductInfoHolder holder = ((ProductRecyclerAdapter) recyclerViewAllItems.getAdapter()).productInfoHolders.get(position);
		if (holder != null) {
			holder.processClick(this);
		}
	}
	private void onOnDeviceItemClick(View view, int position) {
		int id = view.getId();
		// Delete confirms the pending removal, which reaches onDismiss; undo restores the row.
		// Either way the pending state is cleared below.
		if (id == R.id.txt_delete) {
			onDeviceSwipeTouchListener.processPendingDismisses();
		} else if (id == R.id.txt_undo) {
			onDeviceSwipeTouchListener.undoPendingDismiss();
		} else {
			ProductInfoHolder holder = ((ProductRecyclerAdapter) recyclerViewOnDevice.getAdapter()).productInfoHolders.get(position);
			if (holder != null) {
				holder.processClick(this);
			}
			// Ordinary row taps return here, so a pending deletion stays pending.
			return;
		}
		isDeleting = false;
		pendingDeletePosition = RecyclerView.NO_POSITION;
	}

	private void refreshData() {
		// Copies the current results into both adapters, then detaches and reattaches adapter and
		// layout manager so every row is rebound, for example after a configuration change.
		allItemsRecyclerAdapter.updateProductInfos(new ArrayList<>(allProductInfos));
		onDeviceRecyclerAdapter.updateProductInfos(new ArrayList<>(onDeviceProductInfos));
		recyclerViewAllItems.setAdapter(null);
		recyclerViewAllItems.setLayoutManager(null);
		recyclerViewAllItems.setAdapter(allItemsRecyclerAdapter);
		recyclerViewAllItems.setLayoutManager(linearLayoutManagerAllItems);
		allItemsRecyclerAdapter.notifyDataSetChanged();
		recyclerViewOnDevice.setAdapter(null);
		recyclerViewOnDevice.setLayoutManager(null);
		recyclerViewOnDevice.setAdapter(onDeviceRecyclerAdapter);
		recyclerViewOnDevice.setLayoutManager(linearLayoutManagerOnDevice);
		onDeviceRecyclerAdapter.notifyDataSetChanged();
	}
	private void removeItem(int position) {
		// The holder un-downloads the product before its row is removed.
		ProductInfoHolder holder = onDeviceRecyclerAdapter.productInfoHolders.get(position);
		if (holder != null) {
			holder.undownload();
		}
		// Read before the dismissal, so the changed range covers every row that sat below the
		// removed one.
		int downloadsItemCount = onDeviceRecyclerAdapter.getItemCount();
		onDeviceRecyclerAdapter.onItemDismiss(position);
		onDeviceRecyclerAdapter.notifyItemRemoved(position);
		onDeviceRecyclerAdapter.notifyItemRangeChanged(position, downloadsItemCount);
		refreshData();
	}
	private void silentSync() {
		// No sync starts while titles are already being fetched.
		if (!productLibraryManager.isRetrievingEprintTitles) {
			Log.i(TAG,"ATTEMPTING SILENT SYNC");
			// false, so alerts raised by the sync are shown.
			Boolean suppressAlerts = false;
			ConnectivityManager connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					// Wi-Fi always syncs; mobile data syncs only when the cellular setting is on,
					// which counts as on when never set; other network types or no connection do
					// nothing.
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						productLibraryManager.getDownloads(this, suppressAlerts,b -> Log.i(TAG,"SILENT SYNC DONE"));
					} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						String prefSelection = context.getResources().getString(R.string.cellular_access_key);
						Boolean cellularAccessEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(prefSelection, true);
						if (cellularAccessEnabled) {
							productLibraryManager.getDownloads(this, suppressAlerts,b -> Log.i(TAG,"SILENT SYNC DONE"));
						}
					}
				}
			}
		}
	}
	public static void start(Context context) {
		Intent intent = new Intent(context, ItemsActivity.class);
		// CLEAR_TOP reuses an existing instance and finishes activities above it, instead of
		// stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void start(Context context, Tab selectedTab) {
		Intent intent = new Intent(context, ItemsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The ordinal matches the Tab.values() lookup in checkSelectedTab.
		intent.putExtra("selectedTab", selectedTab.ordinal());
		context.startActivity(intent);
	}
    private void onFabPdfClick(View view) {
        pdfImport.showDisclaimer();
    }

    private boolean onBottomNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		ActionBar actionBar = null;
		try {
			actionBar = getSupportActionBar();
		} catch (Exception ex) {
			Log.e(TAG, ex.getLocalizedMessage());
		}
		// Returning false leaves the tapped tab unselected.
		if (actionBar == null) {
			return false;
		}
		// Stored as the last tab; an item other than the two handled below records 0.
		int selectedBottomNavItemIndex = 0;
		if (id == R.id.action_all_items) {
			itemsCallback.recyclerViewType = RecyclerViewType.AllItems;
			actionBar.setTitle(R.string.left_nav_all_items);
			selectedTab = Tab.ALL_ITEMS;
			// Leaving the on-device tab commits a pending swipe-delete.
			if (pendingDeletePosition != RecyclerView.NO_POSITION && onDeviceSwipeTouchListener.existPendingDismisses()) {
				// The dismiss callback removes the item
				onDeviceSwipeTouchListener.processPendingDismisses();
				pendingDeletePosition = RecyclerView.NO_POSITION;
			}
			isDeleting = false;
			recyclerViewAllItems.setVisibility(View.VISIBLE);
			recyclerViewOnDevice.setVisibility(View.GONE);
			if (fabPdf.isShown()) {
				fabPdf.hide();
			}
		} else if (id == R.id.action_items_on_device) {
			itemsCallback.recyclerViewType = RecyclerViewType.OnDeviceItems;
			actionBar.setTitle(R.string.left_nav_on_device);
			selectedTab = Tab.ITEMS_ON_DEVICE;
			selectedBottomNavItemIndex = 1;
			recyclerViewAllItems.setVisibility(View.GONE);
			recyclerViewOnDevice.setVisibility(View.VISIBLE);
			if (!fabPdf.isShown()) {
				fabPdf.show();
			}
		}
		checkForNoItems();
		preferences.write(R.string.last_list_view_key, Integer.toString(selectedBottomNavItemIndex));
		return true;
	}
	/**
	 * Programmatic tap of the import button, which opens the PDF disclaimer.
	 */
	public void fabclick() {
		fabPdf.performClick();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 100 to 103 belong to PDF import; other results are ignored here.
		if (requestCode == 100 || requestCode == 101 || requestCode == 102 || requestCode == 103) {
			pdfImport.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Redraws both lists for the new configuration.
		refreshData();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		startTime = System.nanoTime();
		super.onCreate(savedInstanceState);
		endTime = System.nanoTime();
		elapsedTime = endTime - startTime;
		Log.e(TAG, "A: "+elapsedTime);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Globals globals = Globals.getInstance();
		// Clears shared state held in Globals and releases the PDF import helper.
		globals.setDrawerManager(null);
		Alerts.unregister(this);
		pdfImport.destroy();
	}

	@Override
	protected void onPause() {
		// Alerts stay registered only while this screen is in front; onResume registers them
		// again.
		Alerts.unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Alerts.register(this);
		// Pushes this activity only when the application's stack is empty, so repeated resumes do
		// not add it again.
		if (EPrintGoApplication.activityStack.isEmpty()) {
			EPrintGoApplication.activityStack.push(this);
		}
		// Re-queries, reloads both lists and reapplies the tab so the empty message matches.
		initData();
		refreshData();
		setSelectedTab(selectedTab); // check for no items
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each regain of focus re-queries, tries a background sync and redraws.
		if (hasFocus) {
			initData();
			silentSync();
			refreshData();
		}
	}

	public void setSelectedTab(Tab tab) {
		// Null is ignored; IMPORT_PDF is stored but selects no bottom navigation item.
		if (tab == null) {
			return;
		}
		selectedTab = tab;
		switch (tab) {
			case ALL_ITEMS:
				// Setting the item id runs onBottomNavigationItemSelected, which updates the
				// title, visibility and stored tab.
				bottomNavigationView.setSelectedItemId(R.id.action_all_items);
				break;
			case ITEMS_ON_DEVICE:
				bottomNavigationView.setSelectedItemId(R.id.action_items_on_device);
				break;
		}
		checkForNoItems();
	}

}
