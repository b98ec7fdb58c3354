/*
 * Shows full-screen promotional interstitials on the ad system's root view in two forms: a default
 * one built from a feature image, text and link, and a custom one laid out from a downloaded zip
 * package that holds JSON, sprites, fonts and localized texts. Refresh receives feature data,
 * either fresh or replayed from cache, and pushes worker tasks that prepare the next ad of each
 * kind into slot AD_NEXT of oldAds or newAds. Show and ShowCustom copy that ad into slot
 * AD_ON_SCREEN and post its view onto the root, and each refuses while the other kind has an ad on
 * screen. Closing an ad clears its on-screen slot, can flag the waiting ad of both kinds for a
 * reload, and reports every event to the listener through AddCallback. Each array is guarded by
 * synchronizing on itself, while package downloads, unpacking and locale loading serialize on one
 * static lock.
 */
package com.obvovel.adsystem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.FloatRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages 2 types of interstitials
 * Default interstitial: Static Image, Title Text and 2 Buttons: Install or No Thanks
 * Custom interstitial: sprites, texts and buttons described by a downloaded package
 */

@Keep
public class ObvovelInterstitial extends Module
{
	/**
	 * Both ad arrays have this size: one slot for the ad whose view is displayed and one for the
	 * prepared ad waiting to be shown.
	 */
	private static final int AD_COUNT = 2;
	/**
	 * A null entry at this index means no ad of that kind is on screen; each show method tests the
	 * other array's entry here before it shows anything.
	 */
	private static final int AD_ON_SCREEN = 0;
	/**
	 * Filled by Refresh worker tasks. Promotion copies the reference rather than moving it, so the
	 * same ad can be shown again after it is closed.
	 */
	private static final int AD_NEXT = 1;
	private static final String TAG = "AdSystem: NI";

	/**
	 * A square whose edge is the shorter display side. For example, a 1080x1920 screen gives
	 * 1080x1080. Custom layouts multiply their fractional coordinates by it, and the custom
	 * animations pivot at its centre.
	 */
	@NonNull protected final Rect baseRect;
	/**
	 * This lock is static, so every instance serializes its package downloads, unpacking and
	 * locale selection on it. LoadWithLocale holds it while calling UpdateAdPackage, which takes
	 * it again; that works because Java monitors are reentrant.
	 */
	@NonNull private static final Object lock = new Object();

	// Texts for the default interstitial buttons
	@NonNull private String buttonInstallText = "Install";
	@NonNull private String buttonNoThanksText = "No Thanks";

	/**
	 * Default interstitial: its id, text, install link and bitmap are fixed at build time, while
	 * its full-screen layout is rebuilt each time the ad is shown.
	 */
	private static class AdContentDefault
	{
		/**
		 * BuildLayout creates this view. After RemoveOldStyleAdView detaches it on the UI thread,
		 * it is set back to null.
		 */
		@Nullable private RelativeLayout layout = null;
		/**
		 * Refresh compares this with the incoming FeatureID. An equal id keeps the prepared ad
		 * instead of downloading its image again.
		 */
		private final int interstitialId;
		@NonNull private final String interstitialText;
		@NonNull private final Uri interstitialLink;
		@NonNull private final Bitmap bitmap;
		/**
		 * Set when the on-screen copy of this ad was used while the cache-refresh preference was
		 * off. Show refuses a flagged ad until Refresh clears the flag and reports a reload.
		 */
		private boolean shouldCallbackReload = false;
		@NonNull private final ObvovelInterstitial ni;

		/**
		 * Only Factory.Build calls this, and it does so only after checking that no part is
		 * missing.
		 */
		private AdContentDefault(final int interstitialId,
		                         @NonNull final String interstitialText,
		                         @NonNull final Uri interstitialLink,
		                         @NonNull final Bitmap bitmap,
		                         @NonNull final ObvovelInterstitial ni)
		{
			super();
			this.interstitialId = interstitialId;
			this.interstitialText = interstitialText;
			this.interstitialLink = interstitialLink;
			this.bitmap = bitmap;
			this.ni = ni;
		}

		// Builds the View of the default interstitial
		public boolean BuildLayout(@NonNull final String installText,
		                             @NonNull final String noThanksText)
		{
			// Returns false without touching layout when the ad system has no root view. Otherwise
			// it replaces layout with a fresh view tree and returns true.
			final Activity activity = ni.GetAdSystem().GetActivity();
			final RelativeLayout root = ni.GetAdSystem().GetRootView();
			if (root == null)
			{
				return false;
			}

			// Orientation comes from the root's measured size. If the root has not been measured
			// yet, both sides are 0 and the layout counts as landscape.
			final boolean vertical;
			vertical = root.getMeasuredWidth() < root.getMeasuredHeight();

			layout = new RelativeLayout(activity);
			layout.setLayoutParams(new RelativeLayout.LayoutParams(root.getMeasuredWidth(), root.getMeasuredHeight()));
			// An opaque black background hides the app underneath the interstitial.
			layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

			final TextView fillerView = new TextView(activity);
			fillerView.setText(" ");
			fillerView.setGravity(Gravity.CENTER);
			layout.addView(fillerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			LinearLayout mainLayout = new LinearLayout(activity);
			mainLayout.setGravity(Gravity.CENTER);
			mainLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			final Button noThanksButton = new Button(activity);
			noThanksButton.setText(noThanksText);
			// In either orientation each button is a third of the root's shorter side. For
			// example, a 1080-wide portrait root gives each button 360 px.
			noThanksButton.setWidth((vertical ? root.getWidth() : root.getHeight()) / 3);
			noThanksButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// No Thanks reports CLOSE. It does nothing more when the ad has already left
					// the on-screen slot.
					ni.RemoveOldStyleAdView(EButton.CLOSE);
				}
			});

			final Button installButton = new Button(activity);
			installButton.setText(installText);
			installButton.setWidth((vertical ? root.getWidth() : root.getHeight()) / 3);
			installButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// With a connection, the preference is switched off first, so
					// RemoveOldStyleAdView treats the waiting ad with the same id as used and
					// flags it. The link then opens through ACTION_VIEW; if no activity can handle
					// it, the failure is only logged.
					if (Utils.IsInternetAvailable(activity))
					{

						ni.SetRefreshFromCache(false);
						ni.RemoveOldStyleAdView(EButton.INSTALL);
						try
						{
							Intent i = new Intent(android.content.Intent.ACTION_VIEW, interstitialLink);
							activity.startActivity(i);
						}
						catch (final ActivityNotFoundException exception)
						{
							if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
							{
								Log.w(TAG, "Unable to open install link: " + exception.getMessage());
							}
						}
					}
					else
					{
						// Without a connection the ad stays on screen, and the listener only gets
						// an error for INSTALL.
						ni.GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (ni.listener != null)
								{
									ni.listener.OnObvovelInterstitialButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
								}
							}
						});
					}
				}
			});

			final LinearLayout laybuttons = new LinearLayout(activity);
			laybuttons.addView(installButton);
			laybuttons.addView(noThanksButton);
			laybuttons.setGravity(Gravity.CENTER);

			// Buttons sit a thirteenth of the root height below the text. For example, a 1920-px
			// root gives 147 px of top padding.
			laybuttons.setPadding(0, root.getHeight() / 13, 0, 0);

			final TextView textView = new TextView(activity);
			textView.setText(interstitialText);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(root.getWidth() / 10, root.getHeight() / 13, root.getWidth() / 10, 0);

			// pad is a thirteenth of the longer side (147 for 1920). It offsets the image from the
			// top in portrait or from the left in landscape, and pad * 4 (588) goes to both size
			// arguments of the rounded-corner call.
			final int pad = (vertical ? root.getHeight() : root.getWidth()) / 13;

			final ImageView screen = new ImageView(activity);
			screen.setPadding(vertical ? 0 : pad, vertical ? pad : 0, 0, 0);
			screen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			screen.setImageBitmap(Utils.GetRoundedCornerBitmap(bitmap, pad * 4, pad * 4));

			// Portrait stacks image, text and buttons in one column. Landscape puts the image to
			// the left of a column that holds the text above the buttons.
			if (vertical)
			{
				mainLayout.addView(screen);
				mainLayout.addView(textView);
				mainLayout.addView(laybuttons);
			}
			else
			{
				final LinearLayout layParent = new LinearLayout(activity);
				layParent.setGravity(Gravity.CENTER);
				layParent.setOrientation(LinearLayout.VERTICAL);
				layParent.addView(textView);
				layParent.addView(laybuttons);
				mainLayout.addView(screen);
				mainLayout.addView(layParent);
			}

			layout.addView(mainLayout);
			return true;
		}

		/**
		 * Builds default interstitials from the feature data
		 */
		static class Factory
		{
			/**
			 * A Refresh worker fills these fields and then calls Build. Any part left null makes
			 * Build return null, and the ad is then dropped.
			 */
			@Nullable private ObvovelInterstitial ni = null;
			@Nullable private Integer id = 0;
			@Nullable private String text = null;
			@Nullable private Uri link = null;
			@Nullable private Bitmap bitmap = null;

			/**
			 * A failed image download leaves bitmap null, so the whole default ad is discarded
			 * rather than shown without a picture.
			 */
			@CheckResult @Nullable
			AdContentDefault Build()
			{
				if (id == null || text == null || link == null || bitmap == null || ni == null)
				{
					return null;
				}

				return new AdContentDefault(id, text, link, bitmap, ni);
			}

			Factory Id(final int value)
			{
				id = value;
				return this;
			}

			/**
			 * Downloads and decodes the image on the calling thread, so it has to run off the UI
			 * thread. Any exception is logged and leaves bitmap unchanged. An undecodable stream
			 * makes decodeStream return null, which Build then rejects.
			 */
			Factory Image(@Nullable final String value)
			{
				if (value == null) return this;

				try
				{
					URL url = new URL(value);
					final URLConnection connection = url.openConnection();
					connection.setUseCaches(true);
					// The HTTP cache stays enabled, but max-stale=0 asks that no stale cached
					// response be served.
					connection.addRequestProperty("Cache-Control", "max-stale=0");
					try (InputStream stream = connection.getInputStream())
					{
						this.bitmap = BitmapFactory.decodeStream(stream);
					}
				}
				catch (final Exception e)
				{
					Log.w(ObvovelInterstitial.TAG, "Unable to load image: " + e.getMessage());
				}

				return this;
			}

			Factory Link(@Nullable final Uri value)
			{
				link = value;
				return this;
			}

			Factory ObvovelInterstitial(@NonNull final ObvovelInterstitial value)
			{
				ni = value;
				return this;
			}

			Factory Text(@Nullable final String value)
			{
				text = value;
				return this;
			}
		}
	}

	/**
	 * Default ads by slot. Any read or write of these slots synchronizes on the array.
	 */
	@NonNull private final AdContentDefault[] oldAds = new AdContentDefault[AD_COUNT];

	/**
	 * Mirrors the image by scaling each flagged axis by -1. For example, flipX alone gives scale
	 * (-1, 1), a left-right mirror, with bilinear filtering on.
	 */
	@CheckResult @NonNull
	private static Bitmap FlipImage(@NonNull final Bitmap image, final boolean flipX, final boolean flipY)
	{
		final Matrix matrix = new Matrix();
		matrix.preScale(flipX ? -1 : 1, flipY ? -1 : 1);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	}

	/**
	 * Each channel is read from keys R, G, B and A as a 0–255 int, and a missing key counts as 0.
	 * So a color without A is fully transparent; {"R":255,"A":128} gives a half-transparent red.
	 */
	@CheckResult
	private static int GetColor(@NonNull final JSONObject color)
	{
		final int r = color.optInt("R", 0);
		final int g = color.optInt("G", 0);
		final int b = color.optInt("B", 0);
		final int alpha = color.optInt("A", 0);

		return Color.argb(alpha, r, g, b);
	}

	/**
	 * A locale file overrides the base file of the same name. For package "promo", locale "de" and
	 * "bg.png", it tries promo/de/bg.png and then promo/base/bg.png under the cache directory, and
	 * returns null when neither exists.
	 */
	@CheckResult @Nullable
	private File GetFile(@NonNull final String root, @NonNull final String fileName, @NonNull final String locale)
	{
		// Get the file path from its name
		File file = new File(getCacheDir(), root + "/" + locale + "/" + fileName);
		if (file.exists())
		{
			return file;
		}

		file = new File(getCacheDir(), root + "/" + "base/" + fileName);
		if (file.exists())
		{
			return file;
		}

		if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
		{
			Log.w(TAG, "Could not locate file(" + fileName + ")");
		}

		return null;
	}

	/**
	 * Linear scan that compares each entry's string form ignoring case, so "EN" matches "en". An
	 * empty array gives false.
	 */
	@CheckResult
	private static boolean HasJSONArrayValue(@NonNull final JSONArray array, @NonNull final String value)
	{
		for (int i = 0; i < array.length(); ++i)
		{
			if (array.optString(i, "").compareToIgnoreCase(value) == 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * May be null. Each event is queued through AddCallback and checks for null when it runs.
	 */
	@Nullable final IObvovelInterstitial listener;

	/**
	 * Load variables
	 * @param my_listener  : This is the interface used to get the ad callbacks
	 * @param parameters : This contains the supported languages for custom ads
	 */
	@Keep public ObvovelInterstitial(@NonNull final Communicator communicator,
	                                          @Nullable final IObvovelInterstitial my_listener,
	                                          @NonNull final Map<Integer, Object> parameters)
	{
		// assertNotNull throws an AssertionFailedError when the supported-languages entry is
		// missing from parameters, so construction fails before any state is set up.
		super(communicator, "ObvovelInterstitial");

		Assert.assertNotNull("Obvovel Interstitials languages wasn't set!", parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));
		this.parameters = parameters;

		listener = my_listener;
		for (int i = 0; i < AD_COUNT; ++i)
		{
			oldAds[i] = null;
			// newAds is declared further down. Like every field initializer, it is created before
			// this constructor body runs.
			newAds[i] = null;
		}

		// Initialize default view rectangle with the smallest dimension
		final DisplayMetrics displayMetrics = GetAdSystem().GetActivity().getResources().getDisplayMetrics();
		int smallest;
		if (displayMetrics.widthPixels > displayMetrics.heightPixels)
		{
			smallest = displayMetrics.heightPixels;
		}
		else
		{
			smallest = displayMetrics.widthPixels;
		}
		baseRect = new Rect(0, 0, smallest, smallest);

		PostInit();
	}

	/**
	 * Used to hide a default interstitial from the ad layer
	 */
	@SuppressWarnings("unused")
	@Keep public void Hide()
	{
		// Reports NONE as the button. It has no effect when no default ad is on screen.
		RemoveOldStyleAdView(EButton.NONE);
	}

	/**
	 * Used to hide a custom interstitial from the ad layer
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	@Keep public void HideCustom()
	{
		// Reports NONE as the button. Callbacks and the closing animation only start when a custom
		// ad is on screen.
		RemoveNewStyleAdView(EButton.NONE);
	}

	/**
	 * Chosen once by API level, then used for both the invisible hit buttons and the sprite
	 * transparency.
	 */
	@NonNull private final AlphaSetter alphaSetter = AlphaSetter.Create();

	/**
	 * Unlike the default path, the on-screen slot is cleared only when the 250 ms fade-out ends.
	 * Until then ShowCustom and Show both keep refusing, and repeated calls find the ad still on
	 * screen.
	 */
	private void RemoveNewStyleAdView(@NonNull final EButton button)
	{
		final RelativeLayout layout;
		final boolean shouldCallbacks;

		synchronized (newAds)
		{
			if (newAds[AD_ON_SCREEN] == null)
			{
				return;
			}

			layout = newAds[AD_ON_SCREEN].frame;

			// Interstitial may be reloaded if expired
			shouldCallbacks = !ShouldRefreshFromCache() && (newAds[AD_NEXT] == null || newAds[AD_ON_SCREEN].interstitialHash.compareTo(newAds[AD_NEXT].interstitialHash) == 0);

			if (newAds[AD_NEXT] != null)
			{
				newAds[AD_NEXT].shouldCallbackReload = shouldCallbacks;
			}
		}

		final boolean shouldRemoveOldAd;

		synchronized (oldAds)
		{
			// The same decision carries over to a waiting default ad. It is flagged too and
			// reported as removed, which keeps both kinds in step after one is used.
			shouldRemoveOldAd = shouldCallbacks && oldAds[AD_NEXT] != null;
			if (shouldRemoveOldAd)
			{
				oldAds[AD_NEXT].shouldCallbackReload = true;
			}
		}

		// These removal callbacks are queued before the animation starts, so they reach the
		// listener ahead of CustomClose.
		GetAdSystem().AddCallback(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					if (shouldCallbacks)
					{
						listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
					}

					if (shouldRemoveOldAd)
					{
						listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
					}
				}
			}
		});

		if (layout == null)
		{
			return;
		}

		// Animate removal of custom interstitial
		Animation alpha = new AlphaAnimation(1, 0);
		alpha.setInterpolator(new DecelerateInterpolator());
		alpha.setDuration(250);

		// Shrinks to half size around the centre of baseRect, for example pivot (540, 540) for a
		// 1080 square. It runs alongside the fade because the set shares one interpolator.
		Animation scale = new ScaleAnimation(1, 0.5F, 1, 0.5F, baseRect.width() / 2, baseRect.height() / 2);
		scale.setInterpolator(new DecelerateInterpolator());
		scale.setDuration(250);

		AnimationSet s = new AnimationSet(true);
		s.addAnimation(alpha);
		s.addAnimation(scale);

		s.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				final RelativeLayout rootView = GetAdSystem().GetRootView();

				if (rootView != null)
				{
					// The detach is posted to the root's queue, so it runs after this animation
					// callback returns.
					rootView.post(new Runnable()
					{
						@Override
						public void run()
						{
							rootView.removeView(layout);
						}
					});
				}

				// Ensure old interstitial cant be load if interstitial shows again and is not expired
				synchronized (newAds)
				{
					newAds[AD_ON_SCREEN] = null;
				}

				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if (listener != null)
						{
							listener.OnObvovelInterstitialCustomClose(button);
						}
					}
				});
			}
		});

		layout.startAnimation(s);
	}

	/**
	 * The on-screen slot is cleared under the lock right away, and the detach is posted to the UI
	 * thread. The reload decision matches the custom path but compares interstitialId instead of a
	 * hash. Here Close reaches the listener before any Removed callbacks.
	 */
	private void RemoveOldStyleAdView(@NonNull final EButton button)
	{
		final boolean shouldCallbackReload;
		final AdContentDefault ad;
		final boolean shouldRemoveNewAd;

		synchronized (oldAds)
		{
			if (oldAds[AD_ON_SCREEN] == null)
			{
				return;
			}

			// Example: with the preference off and a waiting ad that also has id 42, this is true.
			// The waiting ad is flagged, and the listener gets Removed(USED) after Close.
			shouldCallbackReload = !ShouldRefreshFromCache() && (oldAds[AD_NEXT] == null || oldAds[AD_ON_SCREEN].interstitialId == oldAds[AD_NEXT].interstitialId);
			if (oldAds[AD_NEXT] != null)
			{
				oldAds[AD_NEXT].shouldCallbackReload = shouldCallbackReload;
			}

			ad = oldAds[AD_ON_SCREEN];

			// Removes showing ad
			oldAds[AD_ON_SCREEN] = null;

			final RelativeLayout rootView = GetAdSystem().GetRootView();
			if (rootView != null)
			{
				rootView.post(new Runnable()
				{
					@Override
					public void run()
					{
						// ad keeps the reference taken before the slot was cleared. Setting layout
						// to null afterwards makes the next Show build a fresh view.
						rootView.removeView(ad.layout);
						ad.layout = null;
					}
				});
			}
		}

		synchronized (newAds)
		{
			// Mirrors the custom path: a waiting custom ad is flagged and reported removed when
			// the default ad was used.
			shouldRemoveNewAd = shouldCallbackReload && newAds[AD_NEXT] != null;
			if (shouldRemoveNewAd)
			{
				newAds[AD_NEXT].shouldCallbackReload = true;
			}
		}

		GetAdSystem().AddCallback(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.OnObvovelInterstitialClose(button);

					if (shouldCallbackReload)
					{
						listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
					}
					if (shouldRemoveNewAd)
					{
						listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
					}
				}
			}
		});
	}

	/**
	 * Stores in the preferences whether interstitials should be refreshed from cache
	 * @param value : The value for the preferences editor
	 */
	private void SetRefreshFromCache(final boolean value)
	{
		// Reads use getPreferences as well, so the same activity preference file holds the flag.
		synchronized (this)
		{
			final SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
			editor.putBoolean("ObvovelInterstitialsShouldLoad", value);
			// apply writes to disk asynchronously but updates the in-memory value at once, so an
			// immediate ShouldRefreshFromCache already sees the new value.
			editor.apply();
		}
	}

	/**
	 * Defaults to false until written. Refresh sets it to true, and both install buttons set it to
	 * false.
	 */
	@CheckResult
	private boolean ShouldRefreshFromCache()
	{
		return GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("ObvovelInterstitialsShouldLoad", false);
	}

	/**
	 * Last language passed to OnLanguageChanged. Refresh uses it when a new custom package is
	 * loaded.
	 */
	@NonNull private String language = "en";

	/**
	 * Set by OnLanguageChanged. While set, Show refuses, and Refresh rebuilds the default ad even
	 * when the FeatureID has not changed.
	 */
	private boolean languageChanged = false;

	/**
	 * Holds the supported-language string that both LoadWithLocale calls receive.
	 */
	@NonNull private final Map<Integer, Object> parameters;

	/**
	 * Custom interstitial. A name is derived from the package URL, LoadWithLocale fills the locale
	 * data, and BuildCustomInterstitialView builds frame anew for each showing.
	 */
	private static class AdContentCustom
	{
		@Nullable	private RelativeLayout frame = null;
		@NonNull private final URL interstitialLink;
		@NonNull private final Uri interstitialInstallUri;
		@NonNull private final String interstitialName;
		/**
		 * Taken from AdPkgMD5. It names the marker file that proves a package was unpacked, and it
		 * decides whether a waiting ad counts as the same ad when one closes.
		 */
		@NonNull private final String interstitialHash;
		private boolean shouldCallbackReload = false;
		/**
		 * Null until LoadWithLocale succeeds, and reset to null when a reload starts. ShowCustom,
		 * GetSprite and GetText all require it.
		 */
		@Nullable private LocaleData localeData;
		@NonNull private final ObvovelInterstitial ni;

		private AdContentCustom(@NonNull final ObvovelInterstitial ni,
		                        @NonNull final URL interstitialLink,
		                        @NonNull final Uri interstitialInstallUri,
		                        @NonNull final String interstitialHash)
		{
			super();
			this.ni = ni;
			this.interstitialLink = interstitialLink;
			this.interstitialInstallUri = interstitialInstallUri;
			this.interstitialHash = interstitialHash;
			// The name is the last path segment up to its first dot. For example,
			// /ads/summer.v2.zip gives "summer", and that name becomes the package's cache
			// subdirectory.
			final int beg = this.interstitialLink.getFile().lastIndexOf("/") + 1;
			int end = this.interstitialLink.getFile().indexOf(".", beg);
			if (end == -1)
			{
				end = this.interstitialLink.getFile().length();
			}

			interstitialName = this.interstitialLink.getFile().substring(beg, end);
		}

		/**
		 * Builds each object element into parent and skips entries that are not objects. Elements
		 * that fail to build are ignored, so the result is true for any non-empty array even when
		 * nothing was added.
		 */
		private boolean ArrayParser(@NonNull final RelativeLayout parent,
		                              @NonNull final JSONArray array,
		                              @NonNull final Rect aspectRect)
		{
			for (int i = 0; i < array.length(); ++i)
			{
				final JSONObject element = array.optJSONObject(i);
				if (element == null)
				{
					continue;
				}

				GetElement(parent, element, aspectRect);
			}

			return array.length() != 0;
		}

		/**
		 * The hit box is a fraction of baseRect shifted by aspectRect's origin. With a 1080
		 * square, X 0.25, Y 0.5, Width 0.5 and Height 0.1 give (270, 540, 810, 648), so a 540x108
		 * button at margins 270 and 540 when aspectRect starts at 0.
		 */
		@CheckResult @Nullable
		private View GetButton(@NonNull final RelativeLayout parent, @NonNull final JSONObject button, @NonNull final Rect aspectRect)
		{
			final Activity activity = ni.GetAdSystem().GetActivity();
			final JSONObject position = button.optJSONObject("HitBox");
			final double x = position.optDouble("X", 0);
			final double y = position.optDouble("Y", 0);
			final double w = position.optDouble("Width", 0);
			final double h = position.optDouble("Height", 0);

			final Rect abRect = new Rect((int)(ni.baseRect.width() * x),
					(int)(ni.baseRect.height() * y),
					(int)((x + w) * ni.baseRect.width()),
					(int)((y + h) * ni.baseRect.height()));

			final Rect finalRect = new Rect(abRect.left - aspectRect.left,
					abRect.top - aspectRect.top,
					abRect.right - aspectRect.left,
					abRect.bottom - aspectRect.top);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(finalRect.width(), finalRect.height());
			params.leftMargin = finalRect.left;
			params.topMargin = finalRect.top;

			// Idle and Click are added to parent before the button, so the button is stacked on
			// top and receives the touches.
			final View idle = GetElement(parent, button.optJSONObject("Idle"), aspectRect);
			final View click = GetElement(parent, button.optJSONObject("Click"), aspectRect);

			if (click != null)
			{
				click.setVisibility(View.GONE);
			}

			final Button btn = new Button(activity);
			btn.setWidth(finalRect.width());
			btn.setHeight(finalRect.height());
			btn.setClickable(true);
			// Alpha 0 hides the button's own drawing while it stays clickable over the idle and
			// click visuals.
			ni.alphaSetter.SetAlpha(btn, 0);
			// Down shows the click visual and hides idle only when a click visual exists; up
			// restores idle. Returning false passes the event on, so the click listener still
			// fires.
			btn.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(final View v, final MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if (idle != null && click != null)
						{
							idle.setVisibility(View.GONE);
						}

						if (click != null)
						{
							click.setVisibility(View.VISIBLE);
						}
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						if (idle != null)
						{
							idle.setVisibility(View.VISIBLE);
						}

						if (click != null)
						{
							click.setVisibility(View.GONE);
						}
					}

					return false;
				}
			});

			// Command is matched ignoring case. Any other value leaves the button with touch
			// feedback but no click action.
			final String command = button.optString("Command");

			if (command.compareToIgnoreCase("Close") == 0)
			{
				btn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(final View v)
					{
						ni.RemoveNewStyleAdView(EButton.CLOSE);
					}
				});
			}
			else if (command.compareToIgnoreCase("Install") == 0)
			{
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// Follows the default install path: with a connection, the preference is
						// cleared before removal, then the install URI opens through ACTION_VIEW.
						if (Utils.IsInternetAvailable(activity))
						{
							ni.SetRefreshFromCache(false);
							ni.RemoveNewStyleAdView(EButton.INSTALL);
							// Starts install procedure
							try
							{
								final Intent intent = new Intent(Intent.ACTION_VIEW, interstitialInstallUri);
								activity.startActivity(intent);
							}
							catch (final ActivityNotFoundException exception)
							{
								if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
								{
									Log.w(TAG, "Unable to open instal link: " + exception.getMessage());
								}
							}
						}
						else
						{
							ni.GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (ni.listener != null)
									{
										ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
									}
								}
							});
						}
					}
				});
			}
			else if (command.compareToIgnoreCase("Link") == 0)
			{
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						if (Utils.IsInternetAvailable(activity))
						{
							// Link leaves the preference as it is, so closing this way does not
							// force the used-ad reload logic that Install does. It then opens the
							// button's own Url.
							ni.RemoveNewStyleAdView(EButton.LINK);
							// Opens the custom link
							try
							{
								final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.optString("Url")));
								activity.startActivity(intent);
							}
							catch (final ActivityNotFoundException exception)
							{
								if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
								{
									Log.w(TAG, "Unable to open custom link: " + exception.getMessage());
								}
							}
						}
						else
						{
							ni.GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (ni.listener != null)
									{
										ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.LINK, EInterstitialError.NO_INTERNET_CONNECTION);
									}
								}
							});
						}
					}
				});
			}

			// The button is attached with its hit-box margins, and the method returns it.
			parent.addView(btn, params);
			return btn;
		}

		@CheckResult @Nullable
		private View GetContainer(@NonNull final RelativeLayout parent, @NonNull final JSONObject container, @NonNull final Rect aspectRect)
		{
			// The container is sized to aspectRect and centred in parent. Its children get the
			// same aspectRect, so their offsets are computed against the container's own origin.
			final RelativeLayout rl = new RelativeLayout(ni.GetAdSystem().GetActivity());
			final RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(aspectRect.width(), aspectRect.height());
			parentParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			rl.setLayoutParams(parentParams);
			rl.setBackgroundColor(Color.TRANSPARENT);

			// A missing or empty Children array returns null, and in that case the container is
			// not attached.
			final JSONArray array = container.optJSONArray("Children");
			if (array == null)
			{
				return null;
			}
			else if (ArrayParser(rl, array, aspectRect))
			{
				parent.addView(rl);
			}
			else
			{
				return null;
			}

			return rl;
		}

		/**
		 * Dispatches on Type ignoring case. A missing or unknown type yields null, which callers
		 * treat as nothing drawn.
		 */
		@CheckResult @Nullable
		private View GetElement(@NonNull final RelativeLayout parent, @Nullable final JSONObject element, @NonNull final Rect aspectRect)
		{
			if (element == null)
			{
				return null;
			}

			final String type = element.optString("Type");

			if (type.compareToIgnoreCase("Container") == 0)
			{
				return GetContainer(parent, element, aspectRect);
			}
			else if (type.compareToIgnoreCase("Sprite") == 0)
			{
				return GetSprite(parent, element, aspectRect);
			}
			else if (type.compareToIgnoreCase("Button") == 0)
			{
				return GetButton(parent, element, aspectRect);
			}
			else if (type.compareToIgnoreCase("Text") == 0)
			{
				return GetText(parent, element, aspectRect);
			}

			return null;
		}

		/**
		 * Returns null before localeData is loaded. Otherwise the placement is the fractional
		 * rectangle that GetButton uses, read from top-level X, Y, Width and Height.
		 */
		@CheckResult @Nullable
		private View GetSprite(@NonNull final RelativeLayout parent, @NonNull final JSONObject sprite, @NonNull final Rect aspectRect)
		{
			if (localeData == null)
			{
				return null;
			}

			final double x = sprite.optDouble("X", 0);
			final double y = sprite.optDouble("Y", 0);
			final double w = sprite.optDouble("Width", 0);
			final double h = sprite.optDouble("Height", 0);

			final Rect abRect = new Rect((int)(ni.baseRect.width() * x),
					(int)(ni.baseRect.height() * y),
					(int)((x + w) * ni.baseRect.width()),
					(int)((y + h) * ni.baseRect.height()));

			final Rect finalRect = new Rect(abRect.left - aspectRect.left,
					abRect.top - aspectRect.top,
					abRect.right - aspectRect.left,
					abRect.bottom - aspectRect.top);

			final ImageView image = new ImageView(ni.GetAdSystem().GetActivity());
			if (sprite.has("Image"))
			{
				image.setBackgroundColor(Color.TRANSPARENT);
				// Looks in the chosen file-locale directory first and then in base. A missing file
				// drops the sprite.
				final File asset = ni.GetFile(interstitialName, sprite.optString("Image"), localeData.interstitialLocaleFile);
				if (asset == null)
				{
					return null;
				}

				Bitmap bitmap = BitmapFactory.decodeFile(asset.getAbsolutePath());

				// The extension is the text after the last dot, compared case-sensitively, so only
				// a lowercase "webp" file that the platform could not decode tries the fallback.
				String format = asset.getName().substring(asset.getName().lastIndexOf('.') + 1);
				if (format.equals("webp") && bitmap == null)
				{
					try
					{
						// The decoder is found by reflection, so the extra library is optional.
						// decodeFile is invoked on a null receiver, as a static method. Any
						// reflection failure leaves bitmap null and the sprite is dropped.
						Class webp = Class.forName("com.obvovel.webp.WebPBitmapFactory");
						Method method = webp.getMethod("decodeFile", String.class);
						bitmap = (Bitmap)method.invoke(null, asset.getAbsolutePath());
					}
					catch (ClassNotFoundException e)
					{
						// no webp library
					}
					catch (NoSuchMethodException e)
					{
						// no such method in webp library
					}
					catch (InvocationTargetException e)
					{
						// underlaying code threw exception
					}
					catch (IllegalAccessException e)
					{
						// can't access method
					}
				}

				if (bitmap == null)
				{
					return null;
				}

				final Bitmap flipped = FlipImage(bitmap, sprite.optBoolean("FlipX"), sprite.optBoolean("FlipY"));

				// Only the alpha channel of Color applies to image sprites. For example, A 204
				// gives 0.8 opacity, and RGB is ignored.
				final int color = GetColor(sprite.optJSONObject("Color"));
				final float nAlpha = Color.alpha(color) / 255.0F;
				ni.alphaSetter.SetAlpha(image, nAlpha);

				image.setImageBitmap(flipped);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else if (sprite.has("Color"))
			{
				image.setBackgroundColor(GetColor(sprite.optJSONObject("Color")));
			}

			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(finalRect.width(), finalRect.height());
			params.leftMargin = finalRect.left;
			params.topMargin = finalRect.top;
			parent.addView(image, params);
			return image;
		}

		@CheckResult @Nullable
		private View GetText(@NonNull final RelativeLayout parent, @NonNull final JSONObject text, @NonNull final Rect aspectRect)
		{
			// Value is a dictionary key resolved in adJson Dictionary under the chosen locale, and
			// a missing key gives empty text. A missing Font, Color, Dictionary or locale entry
			// throws NullPointerException; the catch turns that into null, and nothing is added.
			if (localeData == null)
			{
				return null;
			}

			final TextView textView;
			try
			{
				final double x = text.optDouble("X", 0);
				final double y = text.optDouble("Y", 0);
				final double w = text.optDouble("Width", 0);
				final double h = text.optDouble("Height", 0);
				final double size = text.optDouble("Size", 0);
				final double lineSpacingExtra = text.optDouble("LineSpacingExtra", 0);
				final int color = GetColor(text.optJSONObject("Color"));
				final JSONObject font = text.optJSONObject("Font");
				final File asset = ni.GetFile(interstitialName, font.optString("File"), localeData.interstitialLocaleFile);
				final String dictionaryKey = text.optString("Value");
				final String alignX = text.optString("AlignX");
				final String alignY = text.optString("AlignY");
				final String localizedText = localeData.adJson.optJSONObject("Dictionary").optJSONObject(localeData.interstitialLocale).optString(dictionaryKey);

				final Rect abRect = new Rect((int)(ni.baseRect.width() * x),
						(int)(ni.baseRect.height() * y),
						(int)((x + w) * ni.baseRect.width()),
						(int)((y + h) * ni.baseRect.height()));

				final Rect finalRect = new Rect(abRect.left - aspectRect.left,
						abRect.top - aspectRect.top,
						abRect.right - aspectRect.left,
						abRect.bottom - aspectRect.top);

				// A font file found in neither the locale nor the base directory leaves the
				// default typeface.
				final Typeface typeface;
				if (asset != null)
				{
					typeface = Typeface.createFromFile(asset);
				}
				else
				{
					typeface = null;
				}

				textView = new TextView(ni.GetAdSystem().GetActivity());
				textView.setWidth(finalRect.width());
				textView.setHeight(finalRect.height());
				textView.setBackgroundColor(Color.TRANSPARENT);
				textView.setTextColor(color);
				// The spacing multiplier is (size + extra) / size. For example, Size 0.05 and
				// LineSpacingExtra 0.01 give 1.2.
				textView.setLineSpacing(0.0f, (float)((size + lineSpacingExtra) / size));

				// Each axis falls back to 0 when its alignment string is unrecognized, so the
				// TextView's default placement applies on that axis.
				int gravity = 0;
				if (alignX.compareToIgnoreCase("Left") == 0)
				{
					gravity |= Gravity.LEFT;
				}
				else if (alignX.compareToIgnoreCase("Center") == 0)
				{
					gravity |= Gravity.CENTER_HORIZONTAL;
				}
				else if (alignX.compareToIgnoreCase("Right") == 0)
				{
					gravity |= Gravity.RIGHT;
				}

				if (alignY.compareToIgnoreCase("Top") == 0)
				{
					gravity |= Gravity.TOP;
				}
				else if (alignY.compareToIgnoreCase("Center") == 0)
				{
					gravity |= Gravity.CENTER_VERTICAL;
				}
				else if (alignY.compareToIgnoreCase("Bottom") == 0)
				{
					gravity |= Gravity.BOTTOM;
				}

				textView.setGravity(gravity);

				final float density = ni.GetAdSystem().GetActivity().getResources().getDisplayMetrics().density;
				// Size is a fraction of baseRect height in pixels. Dividing by density gives the
				// value setTextSize treats as sp: 1080 * 0.05 = 54 px at density 3 gives 18, which
				// equals 54 px at the default font scale.
				textView.setTextSize((float)((ni.baseRect.height() * size) / density));
				if (typeface != null)
				{
					textView.setTypeface(typeface);
				}

				textView.setText(localizedText);

				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(finalRect.width(), finalRect.height());
				params.leftMargin = finalRect.left;
				params.topMargin = finalRect.top;

				parent.addView(textView, params);
			}
			catch (NullPointerException ignored)
			{
				return null;
			}

			return textView;
		}

		/**
		 * The root is sized to baseRect and centred. frame becomes null when Elements is empty,
		 * and the return is false only when localeData or Elements is missing, which is why
		 * ShowCustom checks frame rather than this result.
		 */
		public boolean BuildCustomInterstitialView()
		{
			if (localeData == null)
			{
				return false;
			}

			RelativeLayout rl = new RelativeLayout(ni.GetAdSystem().GetActivity());

			final RelativeLayout.LayoutParams layParent = new RelativeLayout.LayoutParams(ni.baseRect.width(), ni.baseRect.height());
			layParent.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			rl.setLayoutParams(layParent);
			rl.setBackgroundColor(Color.TRANSPARENT);

			final JSONArray array = localeData.adJson.optJSONArray("Elements");
			if (array != null)
			{
				frame = ArrayParser(rl, array, ni.baseRect) ? rl : null;
				return true;
			}

			return false;
		}

		/**
		 * Loading fills these fields together: the dictionary locale, the directory whose files
		 * override base, and the ad JSON that was read last.
		 */
		static class LocaleData
		{
			@NonNull private final String interstitialLocale;
			@NonNull private final String interstitialLocaleFile;
			@NonNull private final JSONObject adJson;

			private LocaleData(@NonNull final String interstitialLocale,
			                   @NonNull final String interstitialLocaleFile,
			                   @NonNull final JSONObject adJson)
			{
				super();
				this.interstitialLocale = interstitialLocale;
				this.interstitialLocaleFile = interstitialLocaleFile;
				this.adJson = adJson;
			}
		}

		// Downloads data from server and parses it to build data stored in AdContentCustom
		public boolean LoadWithLocale(@NonNull final String packageLocale, @NonNull final String supportedLanguages)
		{
			// Blocking network and disk work, done under the static lock. It ensures the base
			// package, parses base/ad.json, picks a locale, fetches a locale patch when one is
			// listed, and re-parses. Every early return leaves localeData null.
			JSONObject adJson;

			synchronized (lock)
			{
				localeData = null;
				final String cacheDirectory = new File(ni.getCacheDir(), interstitialName) + "/";

				if (!ni.UpdateAdPackage(interstitialLink, cacheDirectory, "base/", interstitialHash))
				{
					return false;
				}

				adJson = ni.parseJSONData(cacheDirectory, "base/ad.json");
				if (adJson == null)
				{
					if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
					{
						Log.w(TAG, "Unable to get custom ad json file from base");
					}

					return false;
				}

				final JSONArray localizations = adJson.optJSONArray("Localizations");
				final JSONArray localizationFiles = adJson.optJSONArray("LocalizationFiles");

				// Worked choice: supported "en,de", system "es", packageLocale "de", Localizations
				// [en, de]. Since "es" is unsupported and not listed, de is used. With an empty or
				// matching supported string, the packageLocale is preferred when listed, else the
				// system language.
				final String systemLocale = Device.LOCALE_LANG.toLowerCase(Locale.ENGLISH);
				String useLocale = systemLocale;
				// contains is a substring test on the whole supported-languages string, not a list
				// lookup.
				if (!supportedLanguages.isEmpty() && !supportedLanguages.contains(systemLocale))
				{
					if (localizations == null || !HasJSONArrayValue(localizations, Device.LOCALE_LANG))
					{
						useLocale = packageLocale;
					}
				}
				else if (localizations != null && HasJSONArrayValue(localizations, packageLocale))
				{
					useLocale = packageLocale;
				}

				// Any choice missing from Localizations, or a package without that array, falls
				// back to "en".
				if (localizations == null || !HasJSONArrayValue(localizations, useLocale))
				{
					useLocale = "en";
				}

				// Files come from the chosen locale only when LocalizationFiles lists it;
				// otherwise "en" is tried, and a patch is fetched only when LocalizationFiles
				// lists the resulting locale.
				String useFileLocale = "en";
				if (localizationFiles != null && HasJSONArrayValue(localizationFiles, useLocale))
				{
					useFileLocale = useLocale;
				}

				if (localizationFiles != null && HasJSONArrayValue(localizationFiles, useFileLocale))
				{
					final String interstitialPatchLink = interstitialLink.toString();
					final int pos = interstitialPatchLink.lastIndexOf(".");

					try
					{
						// The patch URL inserts "_" plus the locale before the URL's last dot. For
						// example, .../summer.zip becomes .../summer_de.zip, unpacked into the de/
						// directory with the same hash marker.
						final URL patchLink = new URL(interstitialPatchLink.substring(0, pos) + "_" + useFileLocale + interstitialPatchLink.substring(pos));

						if (!ni.UpdateAdPackage(patchLink, cacheDirectory, useFileLocale + "/", interstitialHash))
						{
							return false;
						}
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
						return false;
					}

					// The patch's ad.json replaces the base JSON entirely. Base files stay
					// available through GetFile's fallback.
					adJson = ni.parseJSONData(cacheDirectory, useFileLocale + "/ad.json");
					if (adJson == null)
					{
						if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
						{
							Log.w(TAG, "Unable to get custom ad json file from locale patch");
						}

						return false;
					}
				}

				// Assigned only after every step has succeeded, so ShowCustom can rely on a
				// non-null value meaning a complete package.
				localeData = new LocaleData(useLocale, useFileLocale, adJson);
				return true;
			}
		}

		/**
		 * Build returns null while any of the four values is unset; Refresh supplies "NO_HASH"
		 * when AdPkgMD5 is absent.
		 */
		static class Factory
		{
			@Nullable private ObvovelInterstitial ni = null;
			@Nullable private URL link = null;
			@Nullable private Uri installLink = null;
			@Nullable private String hash = null;

			@CheckResult @Nullable
			AdContentCustom Build()
			{
				if (ni == null || link == null || installLink == null || hash == null)
				{
					return null;
				}

				return new AdContentCustom(ni, link, installLink, hash);
			}

			Factory Hash(@Nullable final String value)
			{
				hash = value;
				return this;
			}

			Factory InstallLink(@Nullable final Uri value)
			{
				installLink = value;
				return this;
			}

			Factory Link(@Nullable final URL value)
			{
				link = value;
				return this;
			}

			Factory ObvovelInterstitial(@Nullable final ObvovelInterstitial value)
			{
				ni = value;
				return this;
			}
		}
	}

	/**
	 * Custom ads by slot. Any read or write of these slots synchronizes on the array.
	 */
	@NonNull private final AdContentCustom[] newAds = new AdContentCustom[AD_COUNT];

	/**
	 * Tries to show a default interstitial
	 */
	@SuppressWarnings({"unused", "UnusedReturnValue", "SameReturnValue"})
	@Keep public boolean Show()
	{
		// Returns false when there is no root view, a custom ad is showing, the language changed,
		// a default ad is already up, none is waiting, or the waiting ad is flagged for reload.
		final RelativeLayout rootView = GetAdSystem().GetRootView();
		if (rootView == null)
		{
			return false;
		}

		synchronized (newAds)
		{
			if (newAds[AD_ON_SCREEN] != null)
			{
				return false;
			}
		}

		synchronized (oldAds)
		{
			if (!languageChanged
					&& oldAds[AD_ON_SCREEN] == null
					&& oldAds[AD_NEXT] != null
					&& !oldAds[AD_NEXT].shouldCallbackReload)
			{
				try
				{
					// The layout is rebuilt on every showing using the current button texts. An
					// exception while building is logged and the method returns false.
					oldAds[AD_NEXT].BuildLayout(buttonInstallText, buttonNoThanksText);
				}
				catch (Exception e)
				{
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
					{
						Log.e(TAG, "Unable to build interstitial: " + e.getMessage());
					}

					return false;
				}

				// A false return from BuildLayout (no root view) leaves layout null, so the ad is
				// not promoted.
				if (oldAds[AD_NEXT].layout != null)
				{
					oldAds[AD_ON_SCREEN] = oldAds[AD_NEXT];

					// The attach runs on the UI thread. It re-reads the slot under the lock, so an
					// ad removed in the meantime is not added.
					rootView.post(new Runnable()
					{
						@UiThread
						@Override
						public void run()
						{
							final RelativeLayout lay;
							synchronized (oldAds)
							{
								lay = oldAds[AD_ON_SCREEN] != null ? oldAds[AD_ON_SCREEN].layout : null;
							}
							if (lay != null)
							{
								lay.setVisibility(View.VISIBLE);
								rootView.addView(lay);
								rootView.bringChildToFront(lay);
							}
						}
					});

					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run()
						{
							if (listener != null)
							{
								listener.OnObvovelInterstitialShow();
							}
						}
					});

					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Tries to show a custom interstitial
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	@Keep public boolean ShowCustom()
	{
		// Returns false when there is no root view, a default ad is showing, a custom ad is
		// already up, none is waiting, its package is not loaded, or it is flagged for reload.
		final RelativeLayout rootView = GetAdSystem().GetRootView();
		if (rootView == null)
		{
			return false;
		}

		synchronized (oldAds)
		{
			if (oldAds[AD_ON_SCREEN] != null)
			{
				return false;
			}
		}

		synchronized (newAds)
		{
			if (newAds[AD_ON_SCREEN] == null
					&& newAds[AD_NEXT] != null
					&& newAds[AD_NEXT].localeData != null
					&& !newAds[AD_NEXT].shouldCallbackReload)
			{
				try
				{
					// Rebuilds frame from the loaded JSON on each showing. An exception is logged
					// and the method returns false.
					newAds[AD_NEXT].BuildCustomInterstitialView();
				}
				catch (Exception e)
				{
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
					{
						Log.e(TAG, "Unable to build cutom interstitial: " + e.getMessage());
					}

					return false;
				}

				if (newAds[AD_NEXT].frame != null)
				{
					newAds[AD_ON_SCREEN] = newAds[AD_NEXT];

					// The grow-in from half scale around baseRect's centre mirrors the removal
					// shrink. The slot is re-read under the lock before the view is attached.
					rootView.post(new Runnable()
					{
						@Override
						@UiThread
						public void run()
						{
							// Animate display of custom interstitial using alpha and scale
							Animation alpha = new AlphaAnimation(0, 1);
							alpha.setInterpolator(new AccelerateInterpolator());
							alpha.setDuration(250);

							Animation scale = new ScaleAnimation(0.5F, 1, 0.5F, 1, baseRect.width() / 2, baseRect.height() / 2);
							scale.setInterpolator(new AccelerateInterpolator());
							scale.setDuration(250);

							AnimationSet s = new AnimationSet(true);
							s.addAnimation(alpha);
							s.addAnimation(scale);
							s.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{
								}

								@Override
								public void onAnimationEnd(Animation animation)
								{
								}
							});
							final RelativeLayout lay;
							synchronized (newAds)
							{
								lay = newAds[AD_ON_SCREEN] != null ? newAds[AD_ON_SCREEN].frame : null;
							}
							if (lay != null)
							{
								lay.startAnimation(s);
								lay.setVisibility(View.VISIBLE);
								rootView.addView(lay);
								rootView.bringChildToFront(lay);
							}
						}
					});

					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run()
						{
							if (listener != null)
							{
								listener.OnObvovelInterstitialCustomShow();
							}
						}
					});

					return true;
				}
			}

			return false;
		}
	}

	@Override
	protected void OnLanguageChanged(@NonNull final String myLanguage)
	{
		// The new language is stored even when the preference is off, so later package loads use
		// it.
		if (myLanguage.compareTo(language) != 0)
		{
			language = myLanguage;
			// Only with the preference on are the prepared ads reset. A default ad then waits for
			// the next Refresh to rebuild it, and its removal is reported at once.
			if (ShouldRefreshFromCache())
			{
				// If language changed we should reset our interstitials
				languageChanged = true;
				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if (listener != null)
						{
							listener.OnObvovelInterstitialRemoved(ERemoveReason.LANGUAGE_CHANGED);
						}
					}
				});

				Communicator().PushTask(new Runnable()
				{
					@Override
					@WorkerThread
					public void run()
					{
						// Custom removal is reported only when a custom ad is waiting.
						// LoadWithLocale nulls its localeData at the start, so ShowCustom refuses
						// that ad during the reload.
						final AdContentCustom next;
						synchronized (newAds)
						{
							next = newAds[AD_NEXT];
							if (next != null)
							{
								GetAdSystem().AddCallback(new Runnable()
								{
									@Override
									public void run()
									{
										if (listener != null)
										{
											listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LANGUAGE_CHANGED);
										}
									}
								});
							}
						}

						// the download runs outside the newAds lock, so that Show, ShowCustom and Hide don't wait for it
						if (next != null && next.LoadWithLocale(myLanguage, (String)parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES)))
						{
							synchronized (newAds)
							{
								// On success the flag is cleared and a reload is reported. A
								// failed reload sends no further callback and leaves localeData
								// null.
								next.shouldCallbackReload = false;
							}
							GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (listener != null)
									{
										listener.OnObvovelInterstitialCustomReloaded();
									}
								}
							});
						}
					}
				}, 0);
			}
		}
	}

	/**
	 * progressId 0 marks replayed cache data. The preference is switched on for every data set
	 * that is applied.
	 */
	@Override
	protected void Refresh(final int progressId, @NonNull final JSONObject data)
	{
		// Fresh data is ignored while the app has no focus, cached data is always applied
		if (!Communicator().HasFocus() && progressId > 0)
		{
			return;
		}

		SetRefreshFromCache(true);

		// A FeatureID of 0 means no default feature. Equal ids keep the prepared default ad unless
		// the language changed.
		final int uId = data.optInt("FeatureID", 0);

		final boolean hasOldAd;
		final boolean canLoadFromOld;
		final boolean shouldCallbackReload;

		synchronized (oldAds)
		{
			if (oldAds[AD_NEXT] == null)
			{
				hasOldAd = false;
				canLoadFromOld = false;
				shouldCallbackReload = false;
			}
			else
			{
				hasOldAd = true;
				canLoadFromOld = (oldAds[AD_NEXT].interstitialId == uId);
				shouldCallbackReload = oldAds[AD_NEXT].shouldCallbackReload;

				// Removes flag after pass that check
				oldAds[AD_NEXT].shouldCallbackReload = false;
			}
		}

		if (!languageChanged && hasOldAd && canLoadFromOld)
		{
			// When the kept ad was flagged, the reload is reported now, because no download
			// follows.
			if (shouldCallbackReload)
			{
				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if (listener != null)
						{
							listener.OnObvovelInterstitialReloaded();
						}
					}
				});
			}
		}
		else
		{
			// Cleared as soon as the rebuild is decided, not when its download ends.
			languageChanged = false;

			// Have id different of cached id
			if (uId != 0)
			{
				Communicator().PushTask(new Runnable()
				{
					@WorkerThread
					@Override
					public void run()
					{
						// Download ad image
						final AdContentDefault acd = new AdContentDefault.Factory()
								.ObvovelInterstitial(ObvovelInterstitial.this)
								.Id(uId)
								.Text(data.optString("FeatureText"))
								.Link(Uri.parse(data.optString("FeatureLink", "")))
								.Image(data.optString("FeatureImage"))
								.Build();

						// A failed build, such as an image download error, leaves the previous
						// waiting ad in place and sends no callback.
						if (acd != null)
						{
							synchronized (oldAds)
							{
								// Only the waiting slot is replaced. A default ad already on
								// screen keeps showing.
								oldAds[AD_NEXT] = acd;

								GetAdSystem().AddCallback(new Runnable()
								{
									@Override
									public void run()
									{
										if (listener != null)
										{
											listener.OnObvovelInterstitialReloaded();
										}
									}
								});
							}
						}
					}
				}, 0);
			}
			// but had cached
			else if (hasOldAd)
			{
				synchronized (oldAds)
				{
					oldAds[AD_NEXT] = null;
				}

				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if (listener != null)
						{
							listener.OnObvovelInterstitialRemoved(ERemoveReason.EXPIRED);
						}
					}
				});
			}
		}

		// Load from url
		final String adPkgUrl = data.optString("AdPkg", null);
		final boolean hasLoadedNew;
		final boolean canLoadFromNew;
		final boolean shouldCallbackNewReload;

		synchronized (newAds)
		{
			if (newAds[AD_NEXT] == null)
			{
				hasLoadedNew = false;
				canLoadFromNew = false;
				shouldCallbackNewReload = false;
			}
			else
			{
				hasLoadedNew = newAds[AD_NEXT].localeData != null;
				// A waiting ad whose load failed has null locale data and never counts as current,
				// so the same URL is downloaded again.
				canLoadFromNew = hasLoadedNew
						&& adPkgUrl != null
						&& adPkgUrl.equalsIgnoreCase(newAds[AD_NEXT].interstitialLink.toString());

				shouldCallbackNewReload = newAds[AD_NEXT].shouldCallbackReload;
				// As on the default side, the flag is cleared during the check, and a reload is
				// reported only when the package is kept.
				newAds[AD_NEXT].shouldCallbackReload = false;
			}
		}

		if (canLoadFromNew)
		{
			if (shouldCallbackNewReload)
			{
				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if (listener != null)
						{
							listener.OnObvovelInterstitialCustomReloaded();
						}
					}
				});
			}
		}
		else if (adPkgUrl != null)
		{
			Communicator().PushTask(new Runnable()
			{
				@WorkerThread
				@Override
				public void run()
				{
					final URL url;
					try
					{
						// An unparsable AdPkg ends the task silently and leaves the current
						// waiting ad untouched.
						url = new URL(adPkgUrl);
					}
					catch (MalformedURLException e)
					{
						return;
					}

					final AdContentCustom acc = new AdContentCustom.Factory()
							.ObvovelInterstitial(ObvovelInterstitial.this)
							.Link(url)
							.InstallLink(Uri.parse(data.optString("FeatureLink")))
							.Hash(data.optString("AdPkgMD5", "NO_HASH"))
							.Build();

					if (acc != null)
					{
						// Loading finishes before the new ad is stored, so the previous waiting ad
						// stays showable during the download. A failed load is still stored, which
						// makes ShowCustom refuse it, and the listener gets LOAD_FAILED.
						final boolean loadSuccess = acc.LoadWithLocale(language, (String) parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));

						synchronized (newAds)
						{
							newAds[AD_NEXT] = acc;
						}

						if (loadSuccess)
						{
							GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (listener != null)
									{
										listener.OnObvovelInterstitialCustomReloaded();
									}
								}
							});
						}
						else
						{
							GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (listener != null)
									{
										listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LOAD_FAILED);
									}
								}
							});
						}
					}
				}
			}, 0);
		}
		else if (hasLoadedNew)
		{
			// An AdPkg that disappears from the data expires only a loaded waiting ad. An unloaded
			// one stays in the slot without a callback.
			synchronized (newAds)
			{
				newAds[AD_NEXT] = null;
			}

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.EXPIRED);
					}
				}
			});
		}
	}

	@Override
	protected void RefreshFromCache(@NonNull final JSONObject data, final long cacheTimestamp, final long cacheUptime)
	{
		// Cached data is replayed only while the preference is on. After an install tap turns it
		// off, the cache is ignored until fresh data sets it again.
		if (ShouldRefreshFromCache())
		{
			Refresh(0, data);
		}
	}

	/**
	 * Texts for default ad translation
	 *
	 * @param installText  : Name for the Install button
	 * @param noThanksText : Name for the No Thanks button
	 */
	@Keep public void SetButtonTexts(@Nullable final String installText, @Nullable final String noThanksText)
	{
		// Null restores the English defaults. The new texts apply from the next Show, because
		// BuildLayout reads them then.
		buttonInstallText = installText == null ? "Install" : installText;
		buttonNoThanksText = noThanksText == null ? "No Thanks" : noThanksText;
	}

	File getCacheDir()
	{
		// Prefers the external cache and falls back to internal storage when external storage is
		// unavailable. Packages live in a fixed subdirectory of either.
		File root = GetAdSystem().GetActivity().getExternalCacheDir();
		if (root == null)
		{
			root = GetAdSystem().GetActivity().getCacheDir();
		}

		return new File(root, "ObvovelInterstitials");
	}

	/**
	 * An existing <hash>.hash marker means the package is already unpacked and skips the download.
	 * For example, hash "abc" with cacheName "base/" checks .../promo/base/abc.hash.
	 */
	private boolean UpdateAdPackage(@NonNull final URL url, @NonNull final String cachePath, @NonNull final String cacheName, @NonNull final String adPkgHash)
	{
		synchronized (lock)
		{
			final String cacheFileName = adPkgHash + ".hash";
			if ((new File(cachePath + cacheName + cacheFileName)).exists())
			{
				return true;
			}

			try
			{
				final URLConnection ucon = url.openConnection();
				final InputStream is = ucon.getInputStream();

				if (is != null)
				{
					final File dir = new File(cachePath + cacheName);
					dir.mkdirs();

					// The directory is emptied first, old marker included. A download that fails
					// afterwards therefore leaves no marker, and the next call downloads again.
					final File[] files = dir.listFiles();
					for (File file : files)
					{
						file.delete();
					}

					if (!unpackZip(cachePath + cacheName, is))
					{
						return false;
					}

					// The empty marker is written only after a successful unzip. Its name carries
					// the hash, so a new hash forces a fresh download.
					final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cachePath + cacheName + cacheFileName));
					bos.flush();
					bos.close();
					return true;
				}
			}
			catch (final Exception e)
			{
				if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				{
					Log.w(TAG, "Unable to download custom add: " + e.getMessage());
				}

				return false;
			}

			// Reached only when the connection returns a null stream.
			return false;
		}
	}

	/**
	 * Reads the whole file and parses it as UTF-8 JSON. Any I/O or JSON error yields null, which
	 * the callers treat as a load failure.
	 */
	@SuppressWarnings("SameParameterValue")
	@CheckResult @Nullable
	private static JSONObject parseJSONData(@NonNull final String directory, @NonNull final String filename)
	{
		try (final FileInputStream stream = new FileInputStream(directory + filename))
		{
			final byte[] buffer = new byte[stream.available()];
			stream.read(buffer);

			final String jsonData = new String(buffer, "UTF-8");
			return new JSONObject(jsonData);
		}
		catch (IOException | JSONException ignored)
		{
			return null;
		}
	}

	/**
	 * Writes each file entry under path by its last name component. So img/bg.png and bg.png land
	 * in the same file and the later entry wins; directory entries are skipped.
	 */
	private boolean unpackZip(@NonNull final String path, @NonNull final InputStream is)
	{
		//noinspection TryWithIdenticalCatches
		try (final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is)))
		{
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null)
			{
				if (ze.isDirectory())
				{
					continue;
				}

				final String fileName = ze.getName();
				final String realName = fileName.substring(fileName.lastIndexOf("/") + 1);

				try (final FileOutputStream fout = new FileOutputStream(path + realName))
				{
					while ((count = zis.read(buffer)) != -1)
					{
						fout.write(buffer, 0, count);
					}
				}

				zis.closeEntry();
			}

			// Returns true once every entry has been written. An IOException is logged and gives
			// false, and the caller then writes no marker.
			return true;
		}
		catch (final IOException e)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.w(TAG, "Unable to unzip file: " + e.getMessage());
			}
		}

		return false;
	}
	/**
	 * From API 11 the alpha goes through View.setAlpha. Earlier versions get a zero-length
	 * AlphaAnimation whose fill-after holds the value, replacing any animation already running on
	 * that view.
	 */
	private abstract static class AlphaSetter
	{
		public static @CheckResult @NonNull AlphaSetter Create()
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				return new HoneycombAlphaSetter();
			}
			else
			{
				return new BaseAlphaSetter();
			}
		}

		public abstract void SetAlpha(@NonNull final View object, @FloatRange(from = 0.0, to = 1.0) final float nAlpha);

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private static class HoneycombAlphaSetter extends AlphaSetter
		{
			@Override
			public void SetAlpha(@NonNull final View object, @FloatRange(from = 0.0, to = 1.0) final float nAlpha)
			{
				object.setAlpha(nAlpha);
			}
		}

		private static class BaseAlphaSetter extends AlphaSetter
		{
			@Override
			public void SetAlpha(@NonNull final View object, @FloatRange(from = 0.0, to = 1.0) final float nAlpha)
			{
				final AlphaAnimation alpha = new AlphaAnimation(nAlpha, nAlpha);
				alpha.setStartTime(0);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				object.startAnimation(alpha);
			}
		}
	}

	/**
	 * asInt returns fixed numbers that do not depend on declaration order, for example USED gives
	 * 1.
	 */
	@Keep public enum ERemoveReason
	{
		UNKNOWN(0),
		USED(1),
		EXPIRED(2),
		LOAD_FAILED(3),
		LANGUAGE_CHANGED(4);

		private final int value;

		ERemoveReason(final int value)
		{
			this.value = value;
		}

		public int asInt()
		{
			return value;
		}
	}

	/**
	 * The only error reported today is a missing connection when Install or Link is tapped.
	 */
	@Keep public enum EInterstitialError
	{
		NONE(-1),
		NO_INTERNET_CONNECTION(0);

		private final int value;

		EInterstitialError(final int value)
		{
			this.value = value;
		}

		public int asInt()
		{
			return value;
		}
	}

	/**
	 * Each method is invoked through AddCallback rather than on the thread that caused the event.
	 * The Custom variants report package-based ads, and the others report default ads.
	 */
	@Keep public interface IObvovelInterstitial
	{
		void OnObvovelInterstitialShow();
		void OnObvovelInterstitialClose(@NonNull final EButton button);
		void OnObvovelInterstitialReloaded();
		void OnObvovelInterstitialRemoved(@NonNull final ERemoveReason reason);
		void OnObvovelInterstitialCustomShow();
		void OnObvovelInterstitialCustomClose(@NonNull final EButton button);
		void OnObvovelInterstitialCustomReloaded();
		void OnObvovelInterstitialCustomRemoved(@NonNull final ERemoveReason reason);
		void OnObvovelInterstitialButtonWithError(@NonNull final EButton button, @NonNull final EInterstitialError error);
		void OnObvovelInterstitialCustomButtonWithError(@NonNull final EButton button, @NonNull final EInterstitialError error);
	}

	/**
	 * NONE marks a close requested through Hide or HideCustom rather than by a button.
	 */
	@Keep public enum EButton
	{
		NONE(-1),
		INSTALL(0),
		CLOSE(1),
		LINK(2);

		private final int value;

		EButton(final int value)
		{
			this.value = value;
		}

		public int asInt()
		{
			return value;
		}
	}
}
