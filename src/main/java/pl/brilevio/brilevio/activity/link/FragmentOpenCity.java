/*
 * Headless fragment that handles a view link with a cityid query parameter. It turns geolocation
 * off, sets that city, refreshes the location and opens MainActivity. The host activity is
 * finished whether or not the id could be parsed.
 */
package pl.brilevio.brilevio.activity.link;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.location.MyLocationManager;

public class FragmentOpenCity extends Fragment {

	// Fields

	public final static String TAG = FragmentOpenCity.class.getSimpleName();

	// Life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check for data
		Intent intent = getActivity().getIntent();
		// Precondition: the host was started with ACTION_VIEW and data; anything else throws at
		// once, so onResume can use getData() without a null check.
		if(intent.getAction() == null  || intent.getData() == null || !intent.getAction().equals(Intent.ACTION_VIEW)){
			throw new RuntimeException("");
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();

		Intent intent = getActivity().getIntent();
		String cityIdStr =  intent.getData().getQueryParameter("cityid");
				
		Log.d(TAG, "I'm setting city: " + cityIdStr);

		try {
			// Parsed first, so a bad id leaves the location setting as it was.
			int cityId = Integer.parseInt(cityIdStr);
			MyLocationManager.getInstance().setGeoLocation(false, false);
			MyLocationManager.getInstance().setCity(
					cityId, false);
			MyLocationManager.getInstance().updateLocation();

			startActivity(new Intent(getActivity()
					.getApplicationContext(), MainActivity.class));

		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			Crashlytics.logException(ex);
		}
		getActivity().finish();
	}
}
