/*
 * Shows a Google map with the current message's markers and offers the message's buttons as menu
 * items. onCreate sets up the layout and asks the map fragment for the map, which arrives in
 * onMapReady. There the location layer is turned on if location permission is held. Otherwise
 * permission is requested, with a snackbar shown first when a rationale is due, and
 * onRequestPermissionsResult turns the layer on or off from the answer. Each marker is added to
 * the map while the latitude and longitude bounds are tracked.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

public class SMMapActivity extends MainActivity implements OnMapReadyCallback
{
	public GoogleMap googleMap;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu, R.menu.menu_map);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		setupActivity(R.layout.activity_map, savedInstanceState);
		
		View containerLayout = findViewById(R.id.sm_mapView_container);
		ViewCompat.setOnApplyWindowInsetsListener(containerLayout, new ActivityCallbacks());
		
		MapFragment fragment = (MapFragment)this.getFragmentManager().findFragmentById(R.id.map);
		
		// Register this activity to be notified when the map is ready
		// If the map delegate already exists it is notified at once; otherwise this activity waits
		// in the pending list until it is created.
		fragment.getMapAsync(this);
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// Call permission manager to ask for the right permission
		PermissionManager permissionManager = new PermissionManager();
		String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
		
		this.googleMap = googleMap;
		
		View rootView = findViewById(R.id.map);
		int explanationId = R.string.sm_permission_explanation_location;
		int requestCode = getResources().getInteger(R.integer.sm_permission_request_location);
		boolean hasPermissions = PermissionManager.hasPermissions(this, permissions);
		
		if (hasPermissions)
		{
			this.googleMap.setMyLocationEnabled(true);
		}
		else
		{
			// Shows the rationale if either permission calls for one. Once the flag is true, the
			// short-circuit stops further checks.
			boolean showRationale = false;
			for (String permission : permissions)
			{
				showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			}
			
			if (showRationale)
			{
				// Explain the request in an indefinite snackbar with an "OK" action
				PermissionClickListener clickListener = new PermissionClickListener(permissionManager, this, permissions, requestCode);
				Snackbar.make(rootView, explanationId, Snackbar.LENGTH_INDEFINITE).setAction("OK", clickListener).show();
			}
			else
			{
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		
		// Get the map's UI settings, creating them on first access
		this.googleMap.getUiSettings().setZoomControlsEnabled(true);
		
		if(this.infos != null && this.infos.mapMarkers != null)
		{
			// Infinite starting values let the first marker set both latitude bounds.
			double minLatitude = Double.POSITIVE_INFINITY;
			double maxLatitude = Double.NEGATIVE_INFINITY;
			// NaN marks that no longitude has been seen yet.
			double westLongitude = Double.NaN;
			double eastLongitude = Double.NaN;
			
			for(int i = 0, markerCount = this.infos.mapMarkers.length; i < markerCount; ++i)
			{
				SMMapMarker mapMarker = this.infos.mapMarkers[i];
				
				LatLng position = new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude());
				
				// Latitude bounds
				minLatitude = Math.min(minLatitude, position.latitude);
				maxLatitude = Math.max(maxLatitude, position.latitude);
				
				// Longitude bounds
				if (Double.isNaN(westLongitude))
				{
					westLongitude = position.longitude;  // First marker
					eastLongitude = position.longitude;  // First marker
				}
				else if (westLongitude <= eastLongitude ? !(westLongitude <= position.longitude && position.longitude <= eastLongitude) : !(westLongitude <= position.longitude || position.longitude <= eastLongitude))
				{
					// A position lies outside the current range when it falls outside [west,
					// east]. When west is greater than east, the range crosses the 180° meridian,
					// and a position lies outside when it falls outside both [west, 180] and
					// [-180, east]. An outside position widens whichever edge must move fewer
					// degrees. For example, with west = east = 170 and a new position of -170,
					// moving west costs 340 and moving east costs 20, so east becomes -170 and the
					// range spans 20° across the meridian. On a tie, the east edge is extended.
					if ((westLongitude - position.longitude + 360.0) % 360.0 < (position.longitude - eastLongitude + 360.0) % 360.0)
					{
						westLongitude = position.longitude;
					}
					else
					{
						eastLongitude = position.longitude;
					}
				}
				
				// Add the marker to the map
				this.googleMap.addMarker(new MarkerOptions().position(position).title(mapMarker.title).snippet(mapMarker.description));
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int selectedId = item.getItemId();
		
		if (selectedId == android.R.id.home)
		{
			this.finish();
			return true;
		}
		
		// Any item id other than home is used as an index into the message's buttons, so each
		// custom menu item must carry its button's position as its id.
		if(this.infos != null)
		{
			// Custom buttons
			SMNotificationButton button = this.infos.buttons[selectedId];
			new ButtonFactory().onButtonClick(this, button, this.infos);
		}
		
		// The activity closes after any button action.
		this.finish();
		return superOnOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Enables the location layer only for this activity's location request code with the first
		// or second permission granted. Any other result disables it.
		this.googleMap.setMyLocationEnabled(requestCode == getResources().getInteger(R.integer.sm_permission_request_location) && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED));
	}
}
