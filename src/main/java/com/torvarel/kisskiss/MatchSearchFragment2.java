/*
 * Finds a location, asks the server for nearby matches and hands the result to the host activity
 * through SearchCallback. On start it uses a location already stored in AppConfig if there is one.
 * Otherwise it checks the runtime location permission and falls back to latitude and longitude 0
 * when permission is refused or location services are off. If neither applies, it connects the
 * Play services client to get a fix. The chosen location goes to searchNearby, which GETs
 * match/search and passes a list of ProfileModel, or null, to deliverResults. deliverResults
 * reports no matches for null or empty results and drops them when no callback is attached.
 */
package com.torvarel.kisskiss;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.session.AnalyticsHelper;
import com.torvarel.kisskiss.session.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class MatchSearchFragment2 extends Fragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * The permission set asked for in checkLocationPermission.
	 */
	public static final String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION };
	
	private SearchCallback callback;
	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;

	public interface SearchCallback {
		void onMatchesFound(ArrayList<ProfileModel> matches);
		void onNoMatches();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once per fragment instance; startLocationUpdates connects it and onStop
		// disconnects it.
		apiClient = new GoogleApiClient.Builder(this.getActivity())
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_search, container, false);

		// The host must be MainActivity, or this cast throws ClassCastException.
		MainActivity homeActivity = (MainActivity) getActivity();
		homeActivity.setSearching(true);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void startLocationUpdates() {
		// create the location request
		locationRequest = LocationRequest.create();
		// High accuracy, with updates every 5000 ms and no faster than every 1000 ms. The request
		// must exist before connect, because onConnected passes it to requestLocationUpdates.
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5000).setFastestInterval(1000);
		
		// Connection is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
		apiClient.connect();
	}

	private boolean checkLocationPermission() {
		// Only API 23 and above (above LOLLIPOP_MR1) check at run time; older versions grant the
		// permission at install, so they go straight to true.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
			    != PackageManager.PERMISSION_GRANTED) {
			// Request code 255 is matched in onRequestPermissionsResult.
			this.requestPermissions(locationPermissions, 255);
			// false stops onStart here; the search continues from onRequestPermissionsResult once
			// the user answers.
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 255: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Granted: connect for a fix. Unlike onStart, this path does not check whether
				// location services are enabled.
				startLocationUpdates();
			} else {
				// Fall back to a default location if permission is not granted.
				Location loc = new Location("No Location Provider");
				loc.setLatitude(0.0);
				loc.setLongitude(0.0);
				searchNearby(loc);
			}
		}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (activity instanceof SearchCallback) {
				// Only a host that implements SearchCallback receives results; otherwise callback
				// stays null and deliverResults drops them.
				this.callback = (SearchCallback) activity;
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the host so replies that arrive after detaching are not delivered.
		this.callback = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Searched already since we have a location
		if (AppConfig.INSTANCE.getLocation() != null) {
			searchNearby(AppConfig.INSTANCE.getLocation());
		} else {
			if (checkLocationPermission()) {
				// If the location services aren't enabled then search using a default location.
				if (!LocationUtils.isLocationEnabled(this.getActivity())) {
					// Manually set a location and search
					Location loc = new Location("No Location Provider");
					loc.setLatitude(0.0);
					loc.setLongitude(0.0);
					searchNearby(loc);
				} else {
					startLocationUpdates();
				}
			}
		}
	}

	@Override
	public void onStop() {
		// Disconnect before super.onStop; the next onStart connects again if it needs a fix.
		apiClient.disconnect();
		
		super.onStop();
	}

	@Override
    public void onConnected(Bundle connectionHint) {
		// Returns null when no fix is cached, in which case live updates are requested instead.
		Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (location != null) {
            searchNearby(location);
        } else {
        	// Passing this as the listener routes fixes to onLocationChanged.
        	LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                // Request code 9000 carries the resolution's outcome back to the activity; this
                // branch starts no search.
                result.startResolutionForResult(getActivity(), 9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                // A new Location has latitude and longitude 0.0, the same fallback used elsewhere.
                searchNearby(new Location("No Location Provider"));
            }
        } else {
            // No location can be had: search at 0,0, as without location services.
            searchNearby(new Location("No Location Provider"));
        }
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
    }
    
	@Override
	public void onLocationChanged(Location location) {
		// Remove the listener now we've got location
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		
		searchNearby(location);
	}
	
	private void searchNearby(Location location) {
		Location searchLocation = location;
		// A stored location always wins over the argument, so a fresh fix is not used while
		// AppConfig holds one.
		if (AppConfig.INSTANCE.getLocation() != null) {
			searchLocation = AppConfig.INSTANCE.getLocation();
		}
		
		RequestParams parameters = new RequestParams();
		// String.valueOf turns the double into text, for example 0.0 becomes "0.0".
		parameters.add("longitude", String.valueOf(searchLocation.getLongitude()));
		parameters.add("latitude", String.valueOf(searchLocation.getLatitude()));

		ApiClient.get("match/search",
			parameters,
			new BaseJsonHttpResponseHandler() {
				public void handleSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, List<ProfileModel> response) {
					// Copied into an ArrayList because the callback takes one; a null response
					// leaves it empty, which deliverResults reports as no matches.
					ArrayList<ProfileModel> result = new ArrayList<ProfileModel>();
					if (response != null) {
						result.addAll(response);
					}
					deliverResults(result);
				}

				public void handleFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, List<ProfileModel> response) {
					// The host has no failure screen: a failed search is told as no matches.
					deliverResults(null);
				}

				@Override
				protected Object parseResponse(String rawJsonData, boolean isFailure) {
					return parseMatches(rawJsonData, isFailure);
				}

				protected List<ProfileModel> parseMatches(String rawJsonData,
					boolean isFailure) {
					List<ProfileModel> result = null;

					ObjectMapper mapper = new ObjectMapper();

					try {
						// constructCollectionType builds List<ProfileModel>, so the elements come
						// back as ProfileModel objects and not as maps.
						result = mapper.readValue(rawJsonData, mapper
							.getTypeFactory()
							.constructCollectionType(List.class, ProfileModel.class));
					} catch (Exception ex) {
						// null: handleSuccess reports no matches, as handleFailure does
					}
					
					return result;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					String rawJsonData, Object errorResponse) {
					// errorResponse is whatever parseResponse produced for the failure body, a list or null.
					handleFailure(statusCode, headers, throwable, rawJsonData, (List<ProfileModel>) errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
					Object response) {
					// response is the list from parseMatches, or null if parsing failed.
					handleSuccess(statusCode, headers, rawJsonResponse, (List<ProfileModel>) response);
				}
			});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logged on every resume, not only on the first show.
		AnalyticsHelper.trackScreen(this.getActivity(), "Match Search");
	}

	private void deliverResults(ArrayList<ProfileModel> results) {
		if (this.callback != null) {
			// For example, an empty list from the server and a failed request both lead to
			// onNoMatches.
			if (results == null || results.size() == 0) {
				this.callback.onNoMatches();
			} else {
				this.callback.onMatchesFound(results);
			}
		}
	}
}
