/*
 * Builds the advertiser providers described by the refresh parameters when constructed and, when
 * asked to extend a refresh query, lets Utils.JSONExtendParams add to the request from them;
 * PostInit runs only after the array is filled, and Release empties it before the base class
 * releases.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Advertisers extends Module
{
    @NonNull
	private Provider[] advertisers = new Provider[0];

    @Keep
    public Advertisers(@NonNull Communicator communicator, @NonNull Map<Integer, Object> refreshParams) {
        super(communicator, "Advertiser");
		final List<Provider> list = Provider.BuildAll(Parameters.EModule.ADVERTISERS, refreshParams, Provider.class);
		advertisers = list.toArray(new Provider[list.size()]);
        PostInit();
    }

    @Override
    @NonNull
    protected JSONObject BuildRefreshQuery(@SuppressWarnings("SameReturnValue") int progressId, @NonNull JSONObject request, boolean extendParams) {
        if (extendParams) {
			Utils.JSONExtendParams(request, advertisers);
        }
        return request;
    }

	@Override
	@Keep
	public void Release() {
		advertisers = new Provider[0];
		super.Release();
	}
}
