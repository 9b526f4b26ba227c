/*
 * Sets up process-wide state at startup: it loads the share platform name arrays into ShareNames,
 * initialises the preference and application helpers, and installs a crash handler that writes
 * under an uncaught/ folder in the log directory. On a configuration change it reloads both arrays
 * from the new resources. It also clears the stored one-shot selection and switch when the
 * selection is 1012 and the new names no longer include "kanbox".
 */
package panorama.activity;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.bravador.util.ApplicationUtils;
import com.bravador.util.CrashHandler;
import com.bravador.util.MediaStorage;
import com.bravador.util.PreferenceHelper;

import java.util.Arrays;
import java.util.List;

import panorama.share.platform.ShareNames;

public class WSApplication extends Application {

	private Resources resources;

	private void loadSnsNames() {
		// Needs the resources field, so onCreate assigns it before calling this.
		ShareNames.names = this.resources.getStringArray(R.array.sns_names);
		ShareNames.viewNames = this.resources.getStringArray(R.array.sns_viewNames);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reads fresh resources, because the names can differ under the new configuration.
		ShareNames.names = getResources().getStringArray(R.array.sns_names);
		ShareNames.viewNames = getResources().getStringArray(R.array.sns_viewNames);

		List snsNames = Arrays.asList(ShareNames.names);
		int selection = PreferenceHelper.getInt("oneshot_current_selection", -1);
		boolean removeConditions = selection == 1012 && !snsNames.contains("kanbox");
		if (removeConditions) {
			PreferenceHelper.remove("oneshot_current_selection");
			PreferenceHelper.remove("oneshot_share_swit");
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.resources = getResources();

		loadSnsNames();
		PreferenceHelper.init(this);

		ApplicationUtils.init(this);

		StringBuilder builder = new StringBuilder();
		builder.append(MediaStorage.getLogDir());
		builder.append("uncaught/");
		String path = builder.toString();

		// The crash handler is installed last, so a failure in the setup steps above does not go
		// through it.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(path, this));
	}
}
