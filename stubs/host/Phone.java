/*
 * Sets up the device state the app reads and replaces Robolectric's handling of FileObserver,
 * Wi-Fi info, startService, stopService and stopSelf, keeping one service controller per started
 * class in running.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stand-in for the phone around the app, which Robolectric (the host) does not give: storage
 * mounted, the Wi-Fi address 127.0.0.1, a device id, the media store (MediaStoreProvider), started
 * services that really run, a watched file's "closed after writing" event, and the settings that
 * point discovery and the podcast directory at the stand-ins on this machine. The start and the tests call setUp() first and tearDown() last; the
 * shadows below are listed in robolectric.properties.
 */
public class Phone {

	public static final int BOX_PORT = 8060;
	public static final String BOX_DISCOVERY_ADDRESS = "127.0.0.2";
	public static final int DIRECTORY_PORT = 8070;

	private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private static int startId;

	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("DiscoveryAddress", BOX_DISCOVERY_ADDRESS)
				.putString("PodcastSearchURL", "http://127.0.0.1:" + DIRECTORY_PORT + "/search")
				.commit();
	}

	/** Stops the services still running, as the phone would when the app's process ends. */
	public static void tearDown() {
		for (String cls : new ArrayList<>(running.keySet())) {
			stop(cls);
		}
	}

	private static void start(final Intent intent) {
		onMain(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				String cls = intent.getComponent().getClassName();
				ServiceController<? extends Service> service = running.get(cls);
				if (service == null) {
					try {
						service = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), intent).create();
					} catch (ClassNotFoundException e) {
						throw new IllegalArgumentException(e);
					}
					running.put(cls, service);
					report();
				}
				service.withIntent(intent).startCommand(0, ++startId);
			}
		});
	}

	private static void stop(final String cls) {
		onMain(new Runnable() {
			public void run() {
				ServiceController<? extends Service> service = running.remove(cls);
				if (service != null) {
					service.destroy();
					report();
				}
			}
		});
	}

	/** What ActivityManager.getRunningServices answers. */
	private static void report() {
		Context app = RuntimeEnvironment.getApplication();
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (String cls : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app.getPackageName(), cls);
			list.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	private static void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	/**
	 * A file observer that reports CLOSE_WRITE (with no path, as for a watched file) once a
	 * watched file has changed and then stayed the same for a tenth of a second.
	 */
	@Implements(FileObserver.class)
	public static class FileObserverShadow {
		@RealObject
		FileObserver observer;
		private List<File> files;
		private volatile boolean watching;

		@Implementation
		protected void __constructor__(List<File> files, int mask) {
			this.files = files;
		}

		@Implementation
		protected void startWatching() {
			watching = true;
			Thread poll = new Thread(() -> {
				String reported = stamp(), last = reported;
				while (watching) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					String now = stamp();
					if (now.equals(last) && !now.equals(reported)) {
						reported = now;
						observer.onEvent(FileObserver.CLOSE_WRITE, null);
					}
					last = now;
				}
			});
			poll.setDaemon(true);
			poll.start();
		}

		@Implementation
		protected void stopWatching() {
			watching = false;
		}

		private String stamp() {
			StringBuilder s = new StringBuilder();
			for (File f : files) s.append(f.lastModified()).append(':').append(f.length()).append(' ');
			return s.toString();
		}
	}

	@Implements(WifiInfo.class)
	public static class WifiShadow extends ShadowWifiInfo {
		@Implementation
		protected int getIpAddress() {
			return 0x0100007F;	// 127.0.0.1, low byte first as Android gives it
		}
	}

	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ContextShadow extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			// Called on the main thread, this runs the service's onCreate and onStartCommand
			// before startService returns, unlike Android, where they run only after the caller's
			// current main-thread work ends.
			start(service);
			return super.startService(service);
		}

		@Implementation
		@Override
		protected boolean stopService(Intent service) {
			stop(service.getComponent().getClassName());
			return super.stopService(service);
		}
	}

	@Implements(Service.class)
	public static class ServiceShadow extends ShadowService {
		@RealObject
		Service realService;

		@Implementation
		@Override
		protected void stopSelf() {
			super.stopSelf();
			stop(realService.getClass().getName());
		}
	}
}
