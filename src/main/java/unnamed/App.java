package unnamed;

import android.app.Application;

/**
 * The app's Application, created by Android from the manifest.
 * ParcelJsonModel reads {@link #instance} for its class loader.
 */
public class App extends Application {
	public static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
