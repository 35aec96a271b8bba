/*
 * Process-wide holder of mutable static strings for the authentication token, device id and user
 * id, plus fixed endpoint and license constants. It also holds one eagerly created instance that
 * stores a single DrawerManager.
 */
package com.lannolix.eprintgo;

import com.lannolix.eprintgo.managers.DrawerManager;

public class Globals {
	public static String authenticationToken = "";
	public static String deviceId = "";
	public static final String getAnnotationsEndpoint = "https://app.backend.example/music/get_annotations";
	public static final String getAssetUrlsEndpoint = "https://app.backend.example/music/get_asset_urls";
	public static final String legatoEndpoint = "https://app.backend.example";
	public static final String serial = "YOUR_SERIAL_KEY";
	public static final String email = "info@company.example";
	public static final int licenseType = 2;
	public static final String companyName = "Example Publishing Co.";
	public static String musicRainUserId = "";

	private static final Globals GLOBALS = new Globals();
	private DrawerManager drawerManager = null;

	private Globals() {}

	public static Globals getInstance() {
		return GLOBALS;
	}

	/**
	 * Set-once: after a manager is stored, later calls are ignored. Passing null while none is
	 * stored leaves it empty.
	 */
	public void setDrawerManager(DrawerManager dm) {
		if(this.drawerManager == null) {
			this.drawerManager = dm;
		}
	}
}
