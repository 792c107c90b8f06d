/*
 * Shows the user's search settings for gender, radius and age range, loads them from the server,
 * and saves each change back. onCreateView wires the controls and creates the loading dialog, and
 * onActivityCreated then starts loadSettings. A successful reply fills the shared settings model.
 * A failed or unparsable reply fills it with defaults based on the profile's gender. updateViews
 * then pushes the model into the controls and dismisses the dialog. User edits write into the same
 * model and call saveSettings, which PUTs the whole model as JSON and ignores the reply.
 */
package com.torvarel.kisskiss;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.torvarel.kisskiss.models.Gender;
import com.torvarel.kisskiss.models.SettingModel;
import com.torvarel.kisskiss.session.AnalyticsHelper;

public class SettingsFragment extends Fragment {
	private SettingsListener listener;
	
	/**
	 * Shared by every control listener; it stays null until applySettings runs.
	 */
	private SettingModel settings = null;
	private Dialog loadingDialog = null;

	public interface SettingsListener {
		
	}

	public SettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		// Setup controls
		bindGenderGroup((RadioGroup) v.findViewById(R.id.grpSearch));
		bindRadiusSlider((SeekBar) v.findViewById(R.id.barLimitTo));
		addAgeRangeBar((ViewGroup) v.findViewById(R.id.layoutShowAges));
		
		// Shown while settings load and dismissed in updateViews, or in onDestroyView.
		loadingDialog = new LoadingDialog(getActivity());
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		AnalyticsHelper.trackScreen(this.getActivity(), "Search Settings");
	}

	private void addAgeRangeBar(ViewGroup layoutShowAges) {
		// The bar's selectable range is 18 to 55.
		RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(18, 55,
				getActivity());
		rangeSeekBar
				.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void onValuesChanged(RangeSeekBar<?> bar,
							Integer min, Integer max) {
						settings.setMinimumAge(min);
						settings.setMaximumAge(max);
						
						TextView lblShowAgesSelected = (TextView) getView()
								.findViewById(R.id.lblShowAgesSelected);
						// For example, min 18 and max 35 show "18 - 35".
						lblShowAgesSelected.setText(String.format("%d - %d",
								settings.getMinimumAge(),
								settings.getMaximumAge()));
					}

					@Override
					public void onValuesChangeEnd(RangeSeekBar<?> bar,
							Integer min, Integer max) {
						// The label updates on every move, but the save happens only once, when
						// the drag ends.
						saveSettings();
					}
				});
		// Makes onValuesChanged fire during a drag, not only at its end.
		rangeSeekBar.setNotifyWhileDragging(true);

		// The id lets updateViews find the bar with findViewById.
		rangeSeekBar.setId(R.id.rangeSeekBarId);
		layoutShowAges.addView(rangeSeekBar);
	}

	private void bindRadiusSlider(SeekBar seekBar) {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				onRadiusChanged(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Radius edits are saved when the finger lifts; onProgressChanged alone, including
				// calls caused by setProgress, never saves.
				saveSettings();
			}
		});
	}

	private void bindGenderGroup(RadioGroup grpSearch) {
		grpSearch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onGenderChanged(group, checkedId);
			}
		});
	}

	private void onRadiusChanged(int progress) {
		// A progress of 0 is stored as a radius of 1.
		if (progress < 1)
			progress = 1;

		settings.setRadius(progress);
		
		TextView lblLimitSearchToSelected = (TextView) getView().findViewById(R.id.lblLimitSearchToSelected);
		// The number is followed directly by the km string with no space, for example 100 and then
		// the unit.
		lblLimitSearchToSelected.setText(String.format("%d%s", settings
				.getRadius(), getString(R.string.km)));
	}

	private void onGenderChanged(RadioGroup group, int checkedId) {
		// Checked ids other than the two buttons change nothing and save nothing.
		switch (checkedId) {
		case R.id.btnSearchMen:
			settings.setGender(Gender.Male);
			saveSettings();
			break;

		case R.id.btnSearchWomen:
			settings.setGender(Gender.Female);
			saveSettings();
			break;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onDestroyView() {
		// Left before the settings loaded: the dialog goes with the screen.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		loadSettings();
	}

	private void loadSettings() {
		if (loadingDialog != null) {
			// The dialog is only null before onCreateView has run.
			loadingDialog.show();
		}
		
		ApiClient.get("user/settings", null,
				new BaseJsonHttpResponseHandler() {

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) {
						return parseSettings(rawJsonData, isFailure);
					}

					public void handleLoaded(int statusCode,
							Header[] headers,
							String rawJsonData, SettingModel response) {
						// response is null when a successful reply did not parse, and
						// applySettings then uses defaults, just as on failure.
						applySettings(response);
					}

					public void handleLoadFailure(int statusCode,
							Header[] headers,
							Throwable throwable, String rawJsonData,
							SettingModel response) {
						applySettings(null);
					}

					protected SettingModel parseSettings(String rawJsonData,
							boolean isFailure) {
						SettingModel setting = null;
						// No naming strategy is set, so the JSON keys must match SettingModel's
						// property names as Jackson derives them.
						ObjectMapper mapper = new ObjectMapper();
						
						try {
							// Parse errors leave setting null.
							setting = mapper.readValue(rawJsonData, SettingModel.class);
						} catch (Exception ex) {
							// Handled by failure
						}

						return setting;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData,
							Object response) {
						handleLoadFailure(statusCode, headers, throwable, rawJsonData,
								(SettingModel) response);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonData, Object response) {
						handleLoaded(statusCode, headers, rawJsonData,
								(SettingModel) response);
					}
				});
	}

	private void applySettings(SettingModel response) {
		// A reply that comes after the screen is left has nothing to fill.
		if (getView() == null) return;

		if (response == null ) {
			// Defaults: the opposite gender to the profile's (Male gives Female, and anything else
			// gives Male), ages 18 to 35 and a radius of 100.
			response = new SettingModel();
			
			FlirtApplication app = (FlirtApplication) getActivity().getApplication();
			if (app != null) {
				response.setGender(app.getProfile().getGender() == Gender.Male ? Gender.Female : Gender.Male);
				response.setMinimumAge(18);
				response.setMaximumAge(35);
				response.setRadius(100);
			}
		}
		
		// Stored before updateViews because setProgress there fires onRadiusChanged, which writes
		// into this model.
		this.settings = response;
		updateViews();
	}

	private void updateViews() {
		if (settings != null) {
			RadioGroup grpSearch = ((RadioGroup) getView().findViewById(R.id.grpSearch));
			// Detaching the listener keeps the setChecked calls from reaching onGenderChanged,
			// which would save; the listener is bound again after.
			grpSearch.setOnCheckedChangeListener(null);
			if (settings.getGender() == Gender.Male) {
				((RadioButton) getView().findViewById(R.id.btnSearchMen))
						.setChecked(true);
			} else {
				((RadioButton) getView().findViewById(R.id.btnSearchWomen))
						.setChecked(true);
			}
			bindGenderGroup(grpSearch);

			((SeekBar) getView().findViewById(R.id.barLimitTo))
					.setProgress(settings.getRadius());

			RangeSeekBar<Integer> rangeSeeker = (RangeSeekBar<Integer>) getView()
					.findViewById(R.id.rangeSeekBarId);
			rangeSeeker.setSelectedMinValue(settings.getMinimumAge());
			rangeSeeker.setSelectedMaxValue(settings.getMaximumAge());

			TextView lblShowAgesSelected = (TextView) getView()
					.findViewById(R.id.lblShowAgesSelected);
			lblShowAgesSelected.setText(String.format("%d - %d",
					settings.getMinimumAge(), settings.getMaximumAge()));
			
			if (loadingDialog != null) {
				// applySettings never passes null here, so each load path ends by dismissing the
				// dialog.
				loadingDialog.dismiss();
			}
		}
	}

	private void saveSettings() {
		// Each change sends the entire model, not just the field that changed; both reply handlers
		// are empty, so no result is shown to the user.
		ApiClient.putJson("user/settings", settings,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {

					}
				});
	}
}
