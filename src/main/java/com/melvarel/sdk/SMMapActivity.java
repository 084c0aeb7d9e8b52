package com.melvarel.sdk;

import E1.D_2;

import E2.j_2;
import E2.k_2;
import E2.l;

import U.H_2;

import W2.n_2;

import Z1.z_2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.firebase.messaging.x_2;

public class SMMapActivity extends MainActivity implements Y1.c_2
{
	public Y1.a_2 googleMap;
	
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
		H_2.u(containerLayout, new ActivityCallbacks());
		
		MapFragment fragment = (MapFragment)this.getFragmentManager().findFragmentById(R.id.map);
		
		// Register this activity to be notified when the map is ready
		D_2.e("getMapAsync must be called on the main thread.");
		// If the map delegate already exists it is notified at once; otherwise this activity waits
		// in the pending list until it is created.
		W2.a_2 mapDelegateHolder = fragment.l;
		n_2 mapDelegate = (n_2) mapDelegateHolder.b;
		if (mapDelegate != null)
		{
			mapDelegate.m(this);
			return;
		}
		mapDelegateHolder.a.add(this);
	}
	
	@Override
	public void onMapReady(Y1.a_2 googleMap)
	{
		// Call permission manager to ask for the right permission
		PermissionManager permissionManager = new PermissionManager();
		String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
		
		this.googleMap = googleMap;
		
		View rootView = findViewById(R.id.map);
		int explanationId = R.string.sm_permission_explanation_location;
		int requestCode = getResources().getInteger(R.integer.sm_permission_request_location);
		// With permission the location layer is turned on now; without it, it waits for
		// onRequestPermissionsResult.
		boolean hasPermissions = PermissionManager.hasPermissions(this, permissions);
		z_2 uiSettingsDelegate = null;
		
		if (hasPermissions)
		{
			this.googleMap.a(true);
		}
		else
		{
			boolean showRationale = false;
			for (String permission : permissions)
			{
				// Both permissions are checked, and one needing a rationale is enough to show the
				// explanation.
				showRationale = showRationale || H.f_2.f(this, permission);
			}
			
			if (showRationale)
			{
				// Explain the request in an indefinite snackbar with an "OK" action
				CharSequence text = rootView.getResources().getText(explanationId);
				
				// Find the parent the snackbar is attached to
				ViewGroup parentGroup = null;
				View current = rootView;
				// Walks up from the map view, stopping at a CoordinatorLayout or the content frame
				// and otherwise keeping the outermost FrameLayout seen.
				do
				{
					if (current instanceof CoordinatorLayout)
					{
						parentGroup = (ViewGroup) current;
						break;
					}
					if (current instanceof FrameLayout)
					{
						if (current.getId() == android.R.id.content)
						{
							parentGroup = (ViewGroup) current;
							break;
						}
						parentGroup = (ViewGroup) current;
					}
					ViewParent parent = current.getParent();
					if (parent instanceof View)
					{
						current = (View) parent;
					}
					else
					{
						current = null;
					}
				}
				while (current != null);
				
				if (parentGroup == null)
				{
					throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
				}
				
				Context context = parentGroup.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				TypedArray attributes = context.obtainStyledAttributes(k_2.C);
				int firstResourceId = attributes.getResourceId(0, -1);
				int secondResourceId = attributes.getResourceId(1, -1);
				attributes.recycle();
				SnackbarContentLayout contentLayout = (SnackbarContentLayout) inflater.inflate(firstResourceId != -1
						&& secondResourceId != -1 ? 2131427425 : 2131427368, parentGroup, false);
				k_2 snackbar = new k_2(context, parentGroup, contentLayout, contentLayout);
				((SnackbarContentLayout) snackbar.i.getChildAt(0)).getMessageView().setText(text);
				int duration = -2;
				// -2 is the indefinite duration, so the explanation stays until the user acts.
				snackbar.k = -2;
				
				RequestPermissionClickListener clickListener = new RequestPermissionClickListener(permissionManager, this, permissions, requestCode);
				Button actionView = ((SnackbarContentLayout) snackbar.i.getChildAt(0)).getActionView();
				// The label is a constant, so the action button is always shown.
				if (!TextUtils.isEmpty("OK"))
				{
					snackbar.B = true;
					actionView.setVisibility(View.VISIBLE);
					actionView.setText("OK");
					actionView.setOnClickListener(new j_2(snackbar, clickListener));
				}
				else
				{
					actionView.setVisibility(View.GONE);
					actionView.setOnClickListener(null);
					snackbar.B = false;
				}
				
				// Show the snackbar
				x_2 snackbarManager = x_2.w();
				int requestedDuration = snackbar.k;
				// Skipped for the indefinite duration, which is never shortened by accessibility
				// timeouts.
				if (requestedDuration != -2)
				{
					int sdkVersion = Build.VERSION.SDK_INT;
					AccessibilityManager accessibilityManager = snackbar.A;
					if (sdkVersion >= 29)
					{
						duration = accessibilityManager.getRecommendedTimeoutMillis(requestedDuration, (snackbar.B ? 4 : 0) | 3);
					}
					else if (!snackbar.B || !accessibilityManager.isTouchExplorationEnabled())
					{
						duration = requestedDuration;
					}
				}
				E2.f_2 callback = snackbar.t;
				Object lock = snackbarManager.l;
				synchronized (lock)
				{
					// If this snackbar is already current its duration is updated and its timeout
					// reset; otherwise it is queued as next.
					if (snackbarManager.A(callback))
					{
						l currentRecord = (l) snackbarManager.n;
						currentRecord.b = duration;
						((Handler) snackbarManager.m).removeCallbacksAndMessages(currentRecord);
						snackbarManager.S((l) snackbarManager.n);
					}
					else
					{
						l nextRecord = (l) snackbarManager.o;
						if (nextRecord != null && nextRecord.a.get() == callback)
						{
							((l) snackbarManager.o).b = duration;
						}
						else
						{
							snackbarManager.o = new l(duration, callback);
						}
						l currentRecord = (l) snackbarManager.n;
						if (currentRecord == null || !snackbarManager.j(currentRecord, 4))
						{
							snackbarManager.n = null;
							snackbarManager.Y();
						}
					}
				}
			}
			else
			{
				H.f_2.e(this, permissions, requestCode);
			}
		}
		
		// Get the map's UI settings, creating them on first access
		Y1.a_2 map = this.googleMap;
		z3.c_2 uiSettings;
		try
		{
			// The UI settings delegate is fetched once and cached on the map.
			if (map.b == null)
			{
				Q1.a_2 delegate = map.a;
				Parcel reply = delegate.t(delegate.r1(), 25);
				IBinder binder = reply.readStrongBinder();
				if (binder != null)
				{
					IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IUiSettingsDelegate");
					uiSettingsDelegate = localInterface instanceof z_2 ? (z_2) localInterface
							: new z_2(binder, "com.google.android.gms.maps.internal.IUiSettingsDelegate", 3);
				}
				reply.recycle();
				map.b = new z3.c_2(19, uiSettingsDelegate);
			}
			uiSettings = map.b;
		}
		catch (RemoteException e)
		{
			throw new B4.d_2(e);
		}
		
		try
		{
			if (false)
			{
				throw (RemoteException) null;
			}
			Q1.a_2 settingsDelegate = (z_2) uiSettings.m;
			Parcel data = settingsDelegate.r1();
			data.writeInt(1);
			settingsDelegate.u1(data, 1);
		}
		catch (RemoteException e)
		{
			throw new B4.d_2(e);
		}
		
		if(this.message != null && this.message.mapMarkers != null)
		{
			// Latitude bounds start at the infinities, so the first marker sets both.
			double minLatitude = Double.POSITIVE_INFINITY;
			double maxLatitude = Double.NEGATIVE_INFINITY;
			// NaN marks that no longitude has been seen yet.
			double westLongitude = Double.NaN;
			double eastLongitude = Double.NaN;
			
			for(int i = 0, markerCount = this.message.mapMarkers.length; i < markerCount; ++i)
			{
				SMMapMarker mapMarker = this.message.mapMarkers[i];
				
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
					if ((westLongitude - position.longitude + 360.0) % 360.0 < (position.longitude - eastLongitude + 360.0) % 360.0)
					{
						westLongitude = position.longitude;
					}
					else
					{
						eastLongitude = position.longitude;
					}
				}
				
				a2.a_2 options = new a2.a_2();
				// Anchor at bottom centre, so the marker tip sits on the position.
				options.p = 0.5F;
				options.q = 1.0F;
				options.s = true;
				options.t = false;
				options.u = 0.0F;
				options.v = 0.5F;
				options.w = 0.0F;
				options.x = 1.0F;
				options.m = mapMarker.title;
				options.n = mapMarker.description;
				options.l = position;
				
				// Add the marker to the map
				try
				{
					Q1.a_2 delegate = this.googleMap.a;
					Parcel data = delegate.r1();
					U1.j_2.c(data, options);
					Parcel reply = delegate.t(data, 11);
					zzz.zzb(reply.readStrongBinder());
					reply.recycle();
				}
				catch (RemoteException e)
				{
					throw new B4.d_2(e);
				}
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
		
		if(this.message != null)
		{
			// Custom buttons
			SMNotificationButton button = this.message.buttons[selectedId];
			new ButtonFactory().onButtonClick(this, button, this.message);
		}
		
		// The activity finishes after any item, including custom buttons.
		this.finish();
		return handleOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Enables the location layer if either coarse or fine was granted on the location request.
		this.googleMap.a(requestCode == getResources().getInteger(R.integer.sm_permission_request_location) && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED));
	}
}
