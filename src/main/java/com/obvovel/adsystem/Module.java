/*
 * Base class for ad system modules: it holds the communicator, the module name and the AdSystem
 * instance captured at construction. PostInit registers the module with the communicator under its
 * name, and Release unregisters it by setting null under that name. Subclasses call PostInit at
 * the end of their constructor, after their own fields are set. The refresh hooks do nothing by
 * default, and BuildRefreshQuery returns the query unchanged.
 */
package com.obvovel.adsystem;

import android.support.annotation.CallSuper;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONObject;

@Keep
public abstract class Module
{
	@NonNull private final AdSystem adSystem;
	@NonNull private final Communicator communicator;
	@NonNull private final String name;

	@Keep
	public Module(final @NonNull Communicator communicator, final @NonNull String name)
	{
		this.communicator = communicator;
		this.name = name;

		this.adSystem = AdSystem.GetInstance();
	}
	@Keep
	protected void PostInit()
	{
		communicator.SetModule(name, this);
	}

	protected void Start() { }
	/**
	 * Subclasses that override this must call super, or the communicator keeps the module
	 * registered.
	 */
	@CallSuper
	@Keep
	public void Release()
	{
		communicator.SetModule(name, null);
	}

	protected void OnLanguageChanged(final @NonNull String langCode) { }

	@CheckResult
	@Keep
	@NonNull protected Connection Connection()
	{
		return communicator.DefaultConnection();
	}
	@CheckResult
	@Keep
	@NonNull protected Session OpenSession()
	{
		return Connection().OpenSession();
	}
	@CheckResult
	@Keep
	protected boolean IsTestMode()
	{
		return communicator.IsTestMode();
	}
	@CheckResult
	@Keep
	@NonNull protected Communicator Communicator()
	{
		return communicator;
	}
	@CheckResult
	@NonNull protected AdSystem GetAdSystem()
	{
		return adSystem;
	}
	@CheckResult
	@Keep
	@NonNull protected String GetName()
	{
		return name;
	}

	protected void Refresh(final int progressId, final @NonNull JSONObject json) { }
	protected void RefreshFailed(final int progressId) { }
	protected void RefreshFromCache(final @NonNull JSONObject json, final long cacheTimestamp, final long cacheUptime) { }

	protected @NonNull JSONObject BuildRefreshQuery(final int progressId, final @NonNull JSONObject json, final boolean extendParams)
	{
		return json;
	}
}
