package com.obvovel.adsystem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class is responsible for all data requests and information loading for all ad modules.
 * Class can notify user in case of errors or changes in data or generated deviceId.
 * As well, class contains device identifiers and time stamps in it.
 */
@SuppressWarnings({"WeakerAccess", "unused"}) @Keep
public class Communicator {
	private static final @NonNull String TAG = "AdSystem: Communicator"; // $NON-NLS

	/**
	 * Device identifier flags object.
	 * Convertible to long value.
	 */
	private enum DeviceIdFlag {
		/**
		 * No identifier generated flag.
		 */
		@SuppressWarnings("unused") DEVICE_ID_NONE(0L),
		/**
		 * IMEI device identifier flag.
		 */
		DEVICE_ID_IMEI(1L),
		/**
		 * Android device identifier flag.
		 */
		DEVICE_ID_AID(2L),
		/**
		 * Advertisement device identifier flag.
		 */
		DEVICE_ID_IDFA(4L);

		private final long value;
		DeviceIdFlag(final long value) {

			this.value = value;
		}

		public long value() {

			return value;
		}

		public static boolean hasFlag(final long flags, @NonNull final DeviceIdFlag flag) {

			// True only when every bit of flag is set in flags. Example: flags 3 (IMEI and AID)
			// with AID (2) gives 3 & 2 == 2, so true. DEVICE_ID_NONE (0) always matches.
			return (flag.value & flags) == flag.value;
		}
	}

	/**
	 * Object is used to keep flags of current communicator status.
	 * Flags are simple on or off.
	 */
	private enum ModuleStatus {
		/**
		 * Default work state of communicator.
		 * If none of other flags are present, means that it's stopped.
		 */
		STOPPED,

		/**
		 * This state means that device Id is generated with current device.
		 */
		INITIALISED,

		/**
		 * this status is used to mark start when id wasn't yet generated and
		 * we accepted start, so it's now moved to INITIATED state
		 */
		INITIATED,

		/**
		 * This state means that communicator session was started
		 * and refresh data tasks can be performed
		 */
		STARTED,

		/**
		 * This flag is used to mark current paused state, refresh waits while it is set
		 */
		PAUSED,

		/**
		 * This status represents that current communicator is in test mode
		 */
		TEST_MODE,

		/**
		 * This status is used to mark refresh request cancellation cause of absence of
		 * connection
		 */
		CANCELED_REFRESH,

		/**
		 * This status is used to mark presence of internet connection
		 */
		HAS_INTERNET_CONNECTION,

		/**
		 * This status defines whether this communicator was registered as connection listener,
		 * to allow it correctly unregister itself
		 */
		REGISTERED_TO_NETWORK_LISTENER
	}

	/**
	 * Internal constant, represents Points system status in kept modules set.
	 */
	protected final static @NonNull Integer MODULE_POINTS = 2,
			/**
			 * Internal constant, represents Advertisement banner status in kept modules set.
			 */
			MODULE_BANNERS = 3,
			/**
			 * Internal constant, represents Offerwall status in kept modules set.
			 */
			MODULE_OFFERWALLS = 4,
			/**
			 * Internal constant, represents Advertisement interstitial status in kept modules set.
			 */
			MODULE_INTERSTITIALS = 5,
			/**
			 * Internal constant, represents in-house interstitial status in kept modules set.
			 */
			MODULE_NORDCURRENTINTERSTITIALS = 6,
			/**
			 * Internal constant, represents in-house offerwall status in kept modules set.
			 */
			MODULE_NORDCURRENTOFFERWALL = 7,
			/**
			 * Internal constant, represents advertisers report service status in kept modules set.
			 */
			MODULE_ADVERTISERS = 8,
			/**
			 * Internal constant, represents events system status in kept modules set.
			 */
			MODULE_EVENTS = 9,
			/**
			 * Internal constant, represents save system status in kept modules set.
			 */
			MODULE_SAVES = 10,
			/**
			 * Internal constant, represents DLC loading system status in kept modules set.
			 */
			MODULE_DLC = 0,
			/**
			 * Internal constant, represents Offer loading system status in kept modules set.
			 */
			MODULE_OFFERS = 1,
			/**
			 * Internal constant, represents Friends loading system status in kept modules set.
			 */
			MODULE_FRIENDS = 11,
			/**
			 * Count of system modules in current SDK
			 */
			MODULES_COUNT = 12;

	/**
	 * This interface is used to notify users of Communicator of current Communicator data
	 * loading progress.
	 */
	@Keep public interface ICommunicator {
		/**
		 * Initiates when Communicator acquires new device ID.
		 * Generated device Id is IMEI if available, otherwise Android device identifier,
		 * otherwise advertising identifier.
		 */
		void OnCommunicatorDeviceIdLoaded();

		/**
		 * Initiates when Communicator receives new session response.
		 * Session response is new information about current modules state.
		 */
		void OnCommunicatorResponseReceived();

		/**
		 * Initiates when Communicator fails to receive session response,
		 * including the case of absent internet connection.
		 */
		void OnCommunicatorResponseReceiveFailed();
	}

	// Seconds.
	private final static long DEFAULT_REFRESH_INTERVAL = 60L;

	final @Nullable ICommunicator listener;

	private final @NonNull WeakReference<AdSystem> adSystem;

	private final @NonNull BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

		@Override public void onReceive(final Context context, final Intent intent) {

			UpdateNetworkStatus();
		}
	};

	private final @NonNull ScheduledExecutorService executor;

	// Weak references: a module that is collected drops out without calling SetModule.
	private final @NonNull Map<String, WeakReference<Module>> modules;

	final @NonNull Map<Integer, Object> parameters;

	private final @NonNull Object lock;

	// Guarded by lock.
	private EnumSet<ModuleStatus> moduleStatus;

	// Bitmask of DeviceIdFlag values for sources that have reported.
	private long deviceIdStatus;

	// Server time in seconds from the last accepted response. 0 means none was accepted.
	private long currentStamp;
	// elapsedRealtime in milliseconds when currentStamp was accepted.
	private long stampUpdate;

	// Scheduled or running refresh tasks. Guarded by lock.
	private int refreshTaskCount;
	private int nextRefreshIndex;

	private @NonNull String deviceId;
	// DeviceIdFlag value of the source deviceId comes from. It is read from the stash and is NONE
	// until chosen.
	private long deviceIdType;

	private final @NonNull Connection connection;
	private final @NonNull Session session;

	private final @NonNull AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {

		@Override
		public void OnCreate() {}

		@Override
		public void OnStart() {

			synchronized(lock) {
				lock.notifyAll();
				// notifyAll runs while the lock is held, so a RefreshSession waiting on PAUSED
				// wakes only after the flag is cleared below.
				final boolean wasPaused = moduleStatus.remove(ModuleStatus.PAUSED);
				// A refresh is forced only when the session is started and the app was actually
				// paused.
				if (!moduleStatus.contains(ModuleStatus.STARTED) || !wasPaused) return;
			}

			AddRefreshTask(0, true, false);
		}

		@Override
		public void OnResume() {

			// Network changes during the pause went unseen, so the state is re-read after
			// re-registering.
			RegisterNetworkStatusListener();
			UpdateNetworkStatus();
		}

		@Override
		public void OnPause() {

			UnregisterNetworkStatusListener();
		}

		@Override
		public void OnStop() {

			synchronized(lock) {
				// While set, RefreshSession waits and HasFocus returns false.
				moduleStatus.add(ModuleStatus.PAUSED);
			}
		}

		@Override
		public void OnDestroy() {}

		@Override
		public void OnActivityResult(final int requestCode, final int resultCode, final Intent data) {}

		@Override public void OnAdvertisingIdReceived() {

			NewDeviceIdGenerated(Device.ADVERTISING_ID, DeviceIdFlag.DEVICE_ID_IDFA);
		}
	};

	@Keep public Communicator(@Nullable final ICommunicator client, @NonNull final Map<Integer, Object> parameters) {

		// Refreshes and PushTask jobs share this pool.
		executor = Executors.newScheduledThreadPool(4);
		modules = new HashMap<>();
		lock = new Object();
		moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
		deviceIdStatus = DeviceIdFlag.DEVICE_ID_NONE.value();

		currentStamp = 0L;
		stampUpdate = 0L;

		refreshTaskCount = 0;
		nextRefreshIndex = 0;

		deviceIdType = DeviceIdFlag.DEVICE_ID_NONE.value();

		this.listener = client;
		this.parameters = parameters;

		final AdSystem adSystem = AdSystem.GetInstance();
		this.adSystem = new WeakReference<>(adSystem);

		deviceId = GetDeviceIdFromStash();
		deviceIdType = GetDeviceIdTypeFromStash();

		final JSONObject query = new JSONObject();
		Utils.JSONPut(query, "cm", "ss"); // $NON-NLS $NON-NLS $NON-NLS
		Utils.JSONPut(query, "cc", Device.NETWORK_COUNTRY_ISO); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "app", this.parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID)); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "version", Device.APP_VERSION); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "vcode", String.valueOf(Device.APP_CODE)); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "operatorName", Device.OPERATOR_NAME); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "lc", Device.LOCALE_COUNTRY); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "ll", Device.LOCALE_LANG); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "br", Build.BRAND); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "av", Build.VERSION.RELEASE); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "pm", Build.MODEL); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "device", Build.BRAND + " " + Build.MODEL); // $NON-NLS $NON-NLS $NON-NLS $NON-NLS
		Utils.JSONPut(query, "rt", Device.ROOTED ? "1" : "0"); // $NON-NLS $NON-NLS $NON-NLS
		Utils.JSONPut(query, "v", "2"); // $NON-NLS $NON-NLS
		Utils.JSONPut(query, "lang", this.parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE)); // $NON-NLS $NON-NLS

		if (Device.MARKET == AdSystem.EMarket.AMAZON) {
			Utils.JSONPut(query, "market", "amazon"); // $NON-NLS $NON-NLS
		}

		// Every later request uses this query as its base. ApplyDefaultData calls further down
		// supply ids, language and coordinates.
		Request.Data.ResetDefaultData(query);

		try {
			final String serverUrl = (String) this.parameters.get(Parameters.EKey.COMMUNICATOR_SERVER_URL);
			// With no configured URL the built-in address is used. A malformed URL leaves
			// Connection._urls unchanged.
			Connection._urls = new URL[]{new URL(serverUrl != null ? serverUrl : "https://server1.adservice.example/UDS/update_hd.php")}; // $NON-NLS $NON-NLS
		}
		catch(MalformedURLException ignore) {}

		Connection._key = (String) this.parameters.get(Parameters.EKey.COMMUNICATOR_SECRET_KEY);

		connection = new Connection();
		session = connection.OpenSession();
		session.SetListener(new Session.Listener() {
			@Override protected void OnSessionUpdated(@NonNull String data, @Nullable Object params) {

				// The refresh index travels as the request parameter. Null becomes 0, meaning no
				// module is notified.
				final int refreshIndex = params == null ? 0 : (int) params;

				final JSONObject json = Utils.JSONParse(data);
				if (json == null) {
					RefreshFail(refreshIndex, true);
				}
				else {
					final long stamp = json.optLong("Stamp"); // $NON-NLS
					// optLong yields 0 for a missing "Stamp", and currentStamp is never below 0,
					// so a response without a stamp, or one not newer than the last accepted, is
					// handled as a failure and retried.
					if (currentStamp >= stamp) {
						RefreshFail(refreshIndex, true);
					}
					else {
						currentStamp = stamp;
						stampUpdate = SystemClock.elapsedRealtime();

						if (json.has("TestMode")) { // $NON-NLS
							synchronized(lock) {
								moduleStatus.add(ModuleStatus.TEST_MODE);
							}
						}
						else {
							synchronized(lock) {
								moduleStatus.remove(ModuleStatus.TEST_MODE);
							}
						}

						Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
							@Override public void simplePerform(Module module) {
								module.Refresh(refreshIndex, json);
							}
						});

						AddCallback(new Runnable() { @Override public void run() {
							if (listener != null) listener.OnCommunicatorResponseReceived();
						} });

						// The next refresh comes after the server's "Refresh" value in seconds, or
						// 60 when it is absent.
						AddRefreshTask(Utils.OptLongFormJson(json, "Refresh", DEFAULT_REFRESH_INTERVAL), false, true); // $NON-NLS

						synchronized(lock) {
							final AdSystem adSystem = Communicator.this.adSystem.get();
							if (adSystem != null) {
								// The response is saved with its uptime and wall-clock time so
								// Start can replay it to modules.
								final SharedPreferences.Editor editor = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
								editor.putString("AdSystemResponse", json.toString()); // $NON-NLS
								editor.putLong("AdSystemResponseUpTime", stampUpdate); // $NON-NLS
								editor.putLong("AdSystemResponseSavedOn", System.currentTimeMillis()); // $NON-NLS
								editor.apply();
							}
						}
					}
				}
			}

			@Override protected void OnSessionFailed(@NonNull Error error, @Nullable Object params) {

				final int refreshIndex = params == null ? 0 : (int) params;

				RefreshFail(refreshIndex, true);
			}
		});

		// The Android id is reported first. IMEI reports later from the permission callback, and
		// then the id can be chosen.
		NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);

		adSystem.RequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {
			@Override public void run() {

				try {
					final AdSystem adSystem = Communicator.this.adSystem.get();
					if (adSystem != null) {
						final Activity activity = adSystem.GetActivity();
						final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
						// Without either location permission no coordinates are sent.
						if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
								ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							return;
						}

						// No stored location leads to the catch below, which only logs.
						final Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), false));
						final JSONObject query = new JSONObject();
						Utils.JSONPut(query, "xx", String.valueOf(location.getLatitude())); // $NON-NLS $NON-NLS
						Utils.JSONPut(query, "yy", String.valueOf(location.getLongitude())); // $NON-NLS $NON-NLS

						Request.Data.ApplyDefaultData(query);
					}
				}
				catch(final Exception exception) {
					if (LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
						Log.e("AdSystem: Device", "Error getting coordinates (" + exception.getMessage() + ")"); // $NON-NLS
					}
				}
			}
		}, null);

		adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable() {
			@SuppressLint("HardwareIds") // getDeviceId() reads a hardware identifier
			@Override public void run() {

				try {
					final AdSystem adSystem = Communicator.this.adSystem.get();
					// Throwing routes the missing AdSystem to the catch, which reports IMEI as
					// unavailable.
					if (adSystem == null) throw new NullPointerException();

					final TelephonyManager telephonyManager = (TelephonyManager) adSystem.GetActivity().getSystemService(Context.TELEPHONY_SERVICE);
					Device.IMEI = telephonyManager.getDeviceId();
					NewDeviceIdGenerated(Device.IMEI, DeviceIdFlag.DEVICE_ID_IMEI);
				}
				catch(final Exception exception) {
					if (LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
						Log.e("AdSystem: Device", "Error getting telephony manager instance (" + exception.getMessage() + ")"); // $NON-NLS
					}

					// IMEI must still report, even with null, or the final id would never be
					// chosen.
					NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
				}
			}
		}, new Runnable() {
			@Override public void run() {

				// A denied permission reports IMEI as unavailable for the same reason.
				NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
			}
		});

		adSystem.AddListener(adsystemService);

		SetLanguage((String) this.parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

		RegisterNetworkStatusListener();
		UpdateNetworkStatus();
	}

	private void AddCallback(final Runnable task) {

		final AdSystem adSystem = this.adSystem.get();
		if (adSystem != null) {
			adSystem.AddCallback(task);
		}
	}

	private void AddRefreshTask(@IntRange(from = 0L) final long delay, final boolean force, final boolean oneTimeOnly) {

		synchronized(lock) {
			// A forced call always schedules. A one-time call is skipped once two tasks are
			// counted, and a plain call once any is counted. The count drops only after
			// RefreshSession returns or throws.
			if (!force && refreshTaskCount > (oneTimeOnly ? 1 : 0)) return;

			++refreshTaskCount;
		}

		if (!executor.isShutdown()) {
			executor.schedule(new Runnable() {
				@Override public void run() {

					try {
						RefreshSession();
					}
					catch(final Throwable throwable) {
						if (LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
							Log.e(TAG, "Exception while performing task");
							throwable.printStackTrace();
						}
					}

					synchronized(lock) {
						--refreshTaskCount;
					}
				}
			}, delay, TimeUnit.SECONDS);
		}
	}

	@NonNull private String GetDeviceIdFromStash() {

		final AdSystem adSystem = this.adSystem.get();
		return adSystem == null ? "" : adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getString("AdSystemDeviceId", ""); // $NON-NLS
	}

	private long GetDeviceIdTypeFromStash() {

		final AdSystem adSystem = this.adSystem.get();
		return adSystem == null ? 0L : adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemDeviceIdType", 0L); // $NON-NLS
	}

	// Called once per identifier source, with a null id when that source is unavailable. Each call
	// marks its source in deviceIdStatus, and the final id is chosen only after every earlier
	// source has reported.
	private void NewDeviceIdGenerated(@Nullable String deviceId, @NonNull final DeviceIdFlag flag) {

		boolean internalDeviceIdDataApplied = false;

		final String stashedDeviceId = GetDeviceIdFromStash();
		final long stashedDeviceIdType = GetDeviceIdTypeFromStash();
		final boolean sameDeviceIdType = flag.value() == stashedDeviceIdType;

		// A null id from a source keeps the stashed id, but only when the stash holds an id of
		// that same type.
		if (stashedDeviceIdType != DeviceIdFlag.DEVICE_ID_NONE.value() && !stashedDeviceId.isEmpty()) {
			if (deviceId == null && sameDeviceIdType) {
				deviceId = stashedDeviceId;
			}
		}

		switch(flag) {
			case DEVICE_ID_IMEI:
				if (deviceId != null) {
					Device.IMEI = deviceId;
					// IMEI always replaces DEVICE_ID. The Android id below only fills it while it
					// is still null.
					Device.DEVICE_ID = Device.IMEI;

					final JSONObject json = new JSONObject();
					Utils.JSONPut(json, "did", Device.DEVICE_ID); // $NON-NLS $NON-NLS
					Request.Data.ApplyDefaultData(json);
				}

				// The IMEI stage is the last one needed, so it always allows the final id to be
				// chosen.
				internalDeviceIdDataApplied = true;
				break;
			case DEVICE_ID_AID:
				if (deviceId != null) {
					Device.ANDROID_ID = deviceId;
					//noinspection ConstantConditions
					Device.DEVICE_ID = Device.DEVICE_ID == null ? Device.ANDROID_ID : Device.DEVICE_ID;

					final JSONObject json = new JSONObject();
					Utils.JSONPut(json, "did", Device.DEVICE_ID); // $NON-NLS $NON-NLS
					Utils.JSONPut(json, "aid", Device.ANDROID_ID); // $NON-NLS $NON-NLS
					Request.Data.ApplyDefaultData(json);
				}

				// Android id completes the set only after IMEI has already reported.
				internalDeviceIdDataApplied = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI);
				break;
			case DEVICE_ID_IDFA:
				if (deviceId != null) {
					Device.ADVERTISING_ID = deviceId;

					final JSONObject json = new JSONObject();
					Utils.JSONPut(json, "idfa", Device.ADVERTISING_ID); // $NON-NLS $NON-NLS
					Request.Data.ApplyDefaultData(json);
				}

				// The advertising id completes the set only after both IMEI and Android id have
				// reported.
				internalDeviceIdDataApplied = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI) && DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_AID);
				break;
			default:
				break;
		}

		boolean requireDeviceIdEventUpdate = false;

		// The stashed type matches this source, so this value becomes the device id. The stash is
		// rewritten only when the value changed, and the communicator counts as initialised.
		if (deviceIdType == flag.value()) {
			if (!this.deviceId.equals(deviceId)) {
				StashDeviceId(deviceId, flag.value());
			}

			// A null id is kept as "" so GetDeviceID never returns null.
			this.deviceId = deviceId == null ? "" : deviceId;
			requireDeviceIdEventUpdate = true;

			synchronized(lock) {
				moduleStatus.add(ModuleStatus.INITIALISED);
			}
		}

		deviceIdStatus |= flag.value();

		boolean generateDeviceId = false;
		boolean startDelayedSession = false;
		synchronized(lock) {
			startDelayedSession = moduleStatus.contains(ModuleStatus.INITIATED);
			// EnumSet.add returns false when INITIALISED is already set, so the id is chosen at
			// most once, and never when a stashed type exists.
			if (internalDeviceIdDataApplied && deviceIdType == DeviceIdFlag.DEVICE_ID_NONE.value()) {
				generateDeviceId = moduleStatus.add(ModuleStatus.INITIALISED);
			}
		}

		// no stashed id type yet: pick the best available identifier
		if (generateDeviceId) {
			final String imei = Device.IMEI;
			final String androidId = Device.ANDROID_ID;
			final String idfa = Device.ADVERTISING_ID;

			// Priority is IMEI, then Android id, then advertising id. If all are null, the id and
			// type stay as they were.
			if (imei != null) {
				this.deviceId = imei;
				this.deviceIdType = DeviceIdFlag.DEVICE_ID_IMEI.value();
			}
			else if (androidId != null) {
				this.deviceId = androidId;
				this.deviceIdType = DeviceIdFlag.DEVICE_ID_AID.value();
			}
			else if (idfa != null) {
				this.deviceId = idfa;
				this.deviceIdType = DeviceIdFlag.DEVICE_ID_IDFA.value();
			}

			StashDeviceId(this.deviceId, this.deviceIdType);
			requireDeviceIdEventUpdate = true;
		}

		if (requireDeviceIdEventUpdate) {
			Device.GENERATED_DEVICE_ID = this.deviceId;
			Provider.AnnaunceGeneratedDeviceId(this.deviceId);

			AddCallback(new Runnable() { @Override public void run() {

				if (listener != null) listener.OnCommunicatorDeviceIdLoaded();
			} });

			// A Start() that arrived before initialisation left INITIATED behind. INITIALISED is
			// now set, so this call goes through.
			if (startDelayedSession) Start();
		}
	}

	/**
	 * Method is used to notify Communicator about connectivity. A refresh that was canceled
	 * because of missing connection is scheduled again.
	 */
	private void OnConnect() {

		if (LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.d(TAG, "Connected to internet!");

		boolean launchSync = false;

		synchronized(lock) {
			// remove returns true only if a refresh was canceled, so a reconnect schedules at most
			// one refresh.
			launchSync = moduleStatus.remove(ModuleStatus.CANCELED_REFRESH);
		}

		if (launchSync) {
			if (LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.d(TAG, "Restarting session: Internet connection restored!");

			AddRefreshTask(0, false, false);

		}
	}

	/**
	 * Method is used to notify Communicator about connectivity lost. Only logs the event.
	 */
	private void OnDisconnect() {

		if (LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.d(TAG, "Lost connection!");
	}

	/**
	 * Method is used to initiate session launch failure. Notifies listener and modules,
	 * optionally schedules a retry.
	 *
	 * @param refreshIndex index of session which requested method call
	 * @param retry        selector for task recreation
	 */
	private void RefreshFail(final int refreshIndex, final boolean retry) {

		AddCallback(new Runnable() { @Override public void run() {
			if (listener != null) listener.OnCommunicatorResponseReceiveFailed();
		} });

		// Index 0 marks a refresh that never asked modules, so none is told it failed.
		if (refreshIndex != 0) {
			Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
				@Override protected void simplePerform(Module module) {
					module.RefreshFailed(refreshIndex);
				}
			});
		}

		// A retry uses the default interval and respects pending tasks.
		if (retry) AddRefreshTask(DEFAULT_REFRESH_INTERVAL, false, true);
	}

	/**
	 * Method is used to launch main session request, detect internet availability
	 * and cancel its execution in case of absence. Waits while paused. Every module adds
	 * itself to final request, obtains response and updates data when data obtained.
	 */
	@SuppressLint("UseSparseArrays")
	private void RefreshSession() {

		boolean connectionPresent = true;
		synchronized(lock) {
			// auto-cancel task on internet loss
			connectionPresent = moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);

			if (!connectionPresent) {
				if (LogLevelEnabled(Parameters.ELogLevels.ALL))
					Log.d(TAG, "Cancel session: No internet connection!");

				moduleStatus.add(ModuleStatus.CANCELED_REFRESH);
			}
		}

		if (!connectionPresent) {
			// Index 0 keeps modules out of it, and there is no retry. OnConnect reschedules when
			// CANCELED_REFRESH is set.
			RefreshFail(0, false);
			return;
		}

		synchronized(lock) {
			// Blocks the executor thread while the app is stopped. Interrupts are ignored, so only
			// clearing PAUSED ends the wait.
			while(moduleStatus.contains(ModuleStatus.PAUSED)) try {
				lock.wait();
			}
			catch(final InterruptedException ignore) {}
		}

		// Indexes start at 1, because 0 is reserved for refreshes that never reached modules.
		final int refreshIndex = ++nextRefreshIndex;

		final JSONObject query = new JSONObject();

		Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
			@Override protected void simplePerform(Module module) {
				module.BuildRefreshQuery(refreshIndex, query, IsTestMode());
			}
		});

		// Set after the modules build the query, so this command always wins.
		Utils.JSONPut(query, "cm", "ss"); // $NON-NLS $NON-NLS $NON-NLS

		session.Request(new Request.Data(query), refreshIndex);
	}

	/**
	 * Method is used to register Communicator as a connection state changes listener. Prevents
	 * doubled registration.
	 */
	private void RegisterNetworkStatusListener() {

		synchronized(lock) {
			// add returns false if already registered, which prevents a second registerReceiver.
			if (!moduleStatus.add(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER)) return;
		}

		if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
			Log.d(TAG, "Registering network status listener!");
		}

		final IntentFilter networkStateChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		final AdSystem adSystem = this.adSystem.get();
		if (adSystem != null) adSystem.GetActivity().registerReceiver(networkStateReceiver, networkStateChangeFilter);
	}

	/**
	 * Method is used to store deviceId and device type to shared preferences.
	 *
	 * @param deviceId   device id string
	 * @param deviceType internal device type id
	 */
	private void StashDeviceId(@Nullable final String deviceId, final long deviceType) {

		final AdSystem adSystem = this.adSystem.get();
		if (adSystem != null) {
			final SharedPreferences.Editor editor;
			synchronized(lock) {
				editor = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
				editor.putString("AdSystemDeviceId", deviceId); // $NON-NLS
				editor.putLong("AdSystemDeviceIdType", deviceType); // $NON-NLS
				editor.apply();
			}
		}
	}

	/**
	 * This method is used to unsubscribe Communicator from connection state changes listening.
	 */
	private void UnregisterNetworkStatusListener() {

		synchronized(lock) {
			// Unregisters only after a matching registration.
			if (!moduleStatus.remove(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER)) return;
		}

		if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
			Log.d(TAG, "Unregistering network status listener!");
		}

		final AdSystem adSystem = this.adSystem.get();
		if (adSystem != null) adSystem.GetActivity().unregisterReceiver(networkStateReceiver);
	}

	/**
	 * This method is used to update internal records about connectivity.
	 * If state has changed and communicator now has connection, OnConnect is called.
	 * In case of connectivity loss, OnDisconnect is called.
	 */
	private void UpdateNetworkStatus() {

		final AdSystem adSystem = this.adSystem.get();
		if (adSystem != null) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) adSystem.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			final boolean state = activeNetworkInfo != null && activeNetworkInfo.isConnected();

			final boolean stateChanged;
			synchronized(lock) {
				// add and remove report whether the flag changed, so only real transitions reach
				// OnConnect or OnDisconnect.
				stateChanged = state ? moduleStatus.add(ModuleStatus.HAS_INTERNET_CONNECTION) : moduleStatus.remove(ModuleStatus.HAS_INTERNET_CONNECTION);
			}

			if (stateChanged) {
				final boolean stateAfterChanges;
				synchronized(lock) {
					stateAfterChanges = moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
				}

				if (stateAfterChanges) OnConnect();
				else OnDisconnect();
			}
		}
	}

	@CheckResult protected @NonNull Connection DefaultConnection() {

		return connection;
	}

	@CheckResult @Keep public @NonNull String GetDeviceID() {

		return deviceId;
	}

	/**
	 * This method is used to retrieve server time. If any server time was received during current
	 * session, current time is approximated, in other cases - return 0.
	 *
	 * @return POSIX time retrieved from session and updated by device time changes
	 */
	@CheckResult @Keep public long GetServerTime() {

		// Server stamp in seconds plus elapsed uptime. Example: stamp 1000 with 5500 ms elapsed
		// since it arrived gives 1000 + 5 = 1005.
		return currentStamp == 0 ? 0 : currentStamp + (SystemClock.elapsedRealtime() - stampUpdate) / 1000;
	}

	@CheckResult @Keep public long GetTimeStamp() {

		return currentStamp;
	}

	@CheckResult protected boolean HasFocus() {

		synchronized(lock) {
			return !moduleStatus.contains(ModuleStatus.PAUSED);
		}
	}

	@Keep @CheckResult public boolean IsTestMode() {

		synchronized(lock) {
			return moduleStatus.contains(ModuleStatus.TEST_MODE);
		}
	}

	@CheckResult boolean LogLevelEnabled(@NonNull final Parameters.ELogLevels logLevel) {

		final Object parameter = parameters.get(Parameters.EKey.ADSYSTEM_LOG_LEVEL);
		// With no integer log level set, only levels whose value is at most NONE are enabled.
		return parameter == null || !(parameter instanceof Integer) ? logLevel.asInt() <= Parameters.ELogLevels.NONE.asInt() : logLevel.asInt() <= (Integer) parameter;
	}

	/**
	 * This method is used to schedule task on Communicator executor. In case of exception during task
	 * performing, this exception is logged.
	 *
	 * @param task  performing task
	 * @param delay delay in milliseconds before task performing
	 */
	protected void PushTask(@NonNull final Runnable task, @IntRange(from = 0L) final long delay) {

		if (!executor.isShutdown()) {
			executor.schedule(new Runnable() {
				@Override public void run() {

					try {
						task.run();
					}
					catch(final Throwable throwable) {
						if (LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
							Log.e(TAG, "Exception while performing task");
							throwable.printStackTrace();
						}
					}
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
	}

	@Keep public void Release() {

		// Must run before moduleStatus is reset, because it unregisters only while
		// REGISTERED_TO_NETWORK_LISTENER is still set.
		UnregisterNetworkStatusListener();
		session.Cancel();
		synchronized(lock) {
			moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
		}

		// After shutdown, AddRefreshTask and PushTask schedule nothing.
		executor.shutdownNow();

		final AdSystem adSystem = this.adSystem.get();

		if (adSystem != null) adSystem.RemoveListener(adsystemService);

		modules.clear();
	}

	/**
	 * This method is used to report client-side errors, encoded with Base64, to the server.
	 * Can be launched in the same thread.
	 *
	 * @param message     error message
	 * @param synchronize suspend current thread until message is sent
	 */
	@Keep public void ReportError(@NonNull final String message, final boolean synchronize) {

		final JSONObject json = new JSONObject();
		Utils.JSONPut(json, "cm", "err"); // $NON-NLS $NON-NLS
		Utils.JSONPut(json, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID)); // $NON-NLS $NON-NLS
		Utils.JSONPut(json, "version", Device.APP_VERSION); // $NON-NLS $NON-NLS
		Utils.JSONPut(json, "os", Build.VERSION.RELEASE); // $NON-NLS $NON-NLS
		Utils.JSONPut(json, "device", Build.BRAND + " " + Build.MODEL); // $NON-NLS $NON-NLS $NON-NLS $NON-NLS
		Utils.JSONPut(json, "msg", Base64.encode(message.getBytes())); // $NON-NLS $NON-NLS
		Utils.JSONPut(json, "did", Device.DEVICE_ID); // $NON-NLS $NON-NLS
		Utils.JSONPut(json, "aid", Device.ANDROID_ID); // $NON-NLS $NON-NLS
		Utils.JSONPut(json, "idfa", Device.ADVERTISING_ID); // $NON-NLS $NON-NLS

		final Request request = connection.Request(new Request.Data(json, false));

		// Sync blocks the calling thread until the request finishes.
		if (synchronize) request.Sync();
		else request.Start();
	}

	@Keep public void SetLanguage(@NonNull final String language) {

		final String currentLanguage = (String) parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE);
		// Only a real change updates request data and notifies modules, on the executor.
		if (currentLanguage == null || language.compareTo(currentLanguage) != 0) {
			parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, language);

			final JSONObject data = new JSONObject();
			Utils.JSONPut(data, "lang", language); // $NON-NLS $NON-NLS
			Request.Data.ApplyDefaultData(data);

			PushTask(new Runnable() { @Override public void run() {
				Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
					@Override protected void simplePerform(Module module) {
						module.OnLanguageChanged(language);
					}
				});
			} }, 0);
		}
	}

	/**
	 * This method is used to set Communicator modules if they were changed for it (e.g created or
	 * deleted).
	 *
	 * @param name   name of target module
	 * @param module target module itself
	 */
	protected void SetModule(@NonNull final String name, @Nullable final Module module) {

		WeakReference<Module> oldReference = null;

		if (module == null) {
			oldReference = modules.remove(name);
		}
		else {
			// put returns the previous reference, so replacing a module is logged as already
			// connected.
			oldReference = modules.put(name, new WeakReference<>(module));
		}

		if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
			if (oldReference == null && module != null) {
				Log.d(TAG, name + " module now connected to AdSystem"); // $NON-NLS $NON-NLS
			}
			else if (oldReference != null && module != null) {
				Log.w(TAG, name + " module is already connected to AdSystem"); // $NON-NLS $NON-NLS
			}
			else if (oldReference != null) {
				Log.w(TAG, name + " module now disconnected from AdSystem"); // $NON-NLS $NON-NLS
			}
		}

		// A newly set module always gets the current language, which may be null.
		if (module != null) module.OnLanguageChanged((String) parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
	}

	/**
	 * This method is used to start current communicator in case if it's stopped.
	 * Starts registered modules, feeds them the cached response and schedules a session refresh.
	 * If device id isn't generated yet, start is delayed until it is.
	 */
	@Keep public void Start() {

		synchronized(lock) {
			// Already started: nothing to do. Not initialised yet: remember the request as
			// INITIATED and let NewDeviceIdGenerated call back.
			if (moduleStatus.contains(ModuleStatus.STARTED)) return;
			else if (!moduleStatus.contains(ModuleStatus.INITIALISED)) {
				moduleStatus.add(ModuleStatus.INITIATED);
				return;
			}
			else moduleStatus.add(ModuleStatus.STARTED);
		}

		if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
			Log.d(TAG, "Starting session!");
		}

		PushTask(new Runnable() {
			@Override public void run() {

				final long stamp;
				final long uptime;
				final JSONObject saved;
				final AdSystem adSystem = Communicator.this.adSystem.get();
				if (adSystem != null) {
					final SharedPreferences settings = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
					stamp = settings.getLong("AdSystemResponseSavedOn", 0L); // $NON-NLS
					uptime = settings.getLong("AdSystemResponseUpTime", 0L); // $NON-NLS
					final String savedResponse = settings.getString("AdSystemResponse", null); // $NON-NLS
					saved = savedResponse != null ? Utils.JSONParse(savedResponse) : null;

					Utils.ForEach(modules.values(), new Utils.SimpleAction<Module>() {
						@Override protected void simplePerform(Module module) {
							module.Start();
							// Modules get the last saved response with its wall-clock save time
							// and uptime before the live refresh below.
							if (saved != null) module.RefreshFromCache(saved, stamp, uptime);
						}
					});
				}

				// Scheduled after modules are started and fed from cache.
				AddRefreshTask(0, false, false);
			}
		}, 0);
	}
}
