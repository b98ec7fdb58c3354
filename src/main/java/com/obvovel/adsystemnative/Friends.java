/*
 * Passes friends results and failures to native code, each tagged with the request id that
 * produced it. Challengers arrive as a string array, invite results as a map from key to
 * EInviteStatus, and progress as a map from key to bytes. Every callback checks the handle first,
 * so after Release nothing reaches native code and no conversion work is done.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

@Keep
public class Friends implements com.obvovel.adsystem.Friends.IFriends
{
	@Keep
	Friends (long handle)
	{
		_this = handle;
	}

	@Keep void Release()
	{
		_this = 0;
	}

	@Override
	public void OnFriendsChallengersReceived (int request_id, @NonNull String[] challengers)
	{
		if (_this!=0)
			nativeOnFriendsChallengersReceived (_this, request_id, challengers);
	}

	@Override
	public void OnFriendsChallengersFailed (int request_id)
	{
		if (_this!=0)
			nativeOnFriendsChallengersFailed (_this, request_id);
	}

	@Override
	public void OnFriendsInviteResponseReceived (int request_id, @NonNull Map<String, com.obvovel.adsystem.Friends.EInviteStatus> status)
	{
		// The guard wraps the conversion as well, so a released object does not build the map at
		// all.
		if (_this!=0)
		{
			// The native side takes plain integers, so each status is replaced by its asInt value
			// under the same key; for example, two entries give a two-entry map of ints, and an
			// empty input gives an empty map.
			Map<String, Integer> asInts = new HashMap<>();
			for (Map.Entry<String, com.obvovel.adsystem.Friends.EInviteStatus> entry : status.entrySet())
				asInts.put(entry.getKey(), entry.getValue().asInt());

			nativeOnFriendsInviteResponseReceived (_this, request_id, asInts);
		}
	}

	@Override
	public void OnFriendsInviteFailed (int request_id)
	{
		if (_this!=0)
			nativeOnFriendsInviteFailed (_this, request_id);
	}

	@Override
	public void OnFriendsProgressReceived (int request_id, @NonNull Map<String, byte[]> progress)
	{
		if (_this!=0)
		{
			// Unlike invite statuses, the progress map is passed on unchanged, with its byte
			// arrays as received.
			nativeOnFriendsProgressReceived (_this, request_id, progress);
		}
	}

	@Override
	public void OnFriendsProgressFailed (int request_id)
	{
		if (_this!=0)
			nativeOnFriendsProgressFailed (_this, request_id);
	}

	native void nativeOnFriendsChallengersReceived (long _this, int request_id, String[] challengers);
	native void nativeOnFriendsChallengersFailed (long _this, int request_id);
	native void nativeOnFriendsInviteResponseReceived (long _this, int request_id, Map<String, Integer> status);
	native void nativeOnFriendsInviteFailed (long _this, int request_id);
	native void nativeOnFriendsProgressReceived (long _this, int request_id, Map<String, byte[]> progress);
	native void nativeOnFriendsProgressFailed (long _this, int request_id);

	/**
	 * Native handle; starts at 0 and is set by the constructor, then cleared again by Release.
	 */
	private long _this = 0;
}
