/*
 * Keeps a user id per integer slot and at most one progress blob waiting to be uploaded, and runs
 * three friend requests: challengers, friends' progress and invites. On each refresh query,
 * BuildRefreshQuery attaches the ids and hands the waiting blob off as an in-flight upload tagged
 * with the query's progressId. Refresh clears that upload on success, and RefreshFailed puts the
 * blob back on failure. Each request method takes a new task id and pushes a worker task that
 * makes a synchronous request. The task then posts the result to the listener through the ad
 * system's callback queue, tagged with the same task id. Slot and progress state is guarded by
 * synchronized(this).
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class Friends extends Module
{
	/**
	 * Results arrive through GetAdSystem().AddCallback, not on the worker thread, and carry the
	 * task id returned by the method that started the request.
	 */
	@Keep
	public interface IFriends
	{
		void OnFriendsChallengersReceived(int taskId, @NonNull final String[] userIds);
		void OnFriendsChallengersFailed(int taskId);

		void OnFriendsProgressReceived(int taskId, @NonNull final Map<String, byte[]> data);
		void OnFriendsProgressFailed(int taskId);

		void OnFriendsInviteResponseReceived(int taskId, @NonNull final Map<String, EInviteStatus> data);
		void OnFriendsInviteFailed(int taskId);
	}
	/**
	 * Invite response strings are mapped to these values through inviteStates, and any string not
	 * in that map becomes UNKNOWN_ERROR; asInt returns the fixed code 0 to 4.
	 */
	@Keep
	public enum EInviteStatus
	{
		OK(0),
		ALREADY_INVITED(1),
		SELF(2),
		DUPLICATE(3),
		UNKNOWN_ERROR(4);

		private final int value;
		EInviteStatus(int value)
		{
			this.value = value;
		}
		public int asInt()
		{
			return value;
		}
	}

	private static final @NonNull String TAG = "AdSystem: Friends";
	/**
	 * Batch size for RequestFriendsProgress: 120 ids are sent as three requests of 50, 50 and 20.
	 */
	public static final int MAX_FRIENDS = 50;

	@Nullable final IFriends listener;
	/**
	 * Static and shared by every instance; it is filled once in the static block and only read
	 * afterwards.
	 */
	private static final @NonNull HashMap<String, EInviteStatus> inviteStates = new HashMap<>();

	/**
	 * Keyed by a caller-chosen slot number; GetChallengers reads only slot 0, while InviteFriends
	 * reads the slot it is given.
	 */
	private final @NonNull SparseArray<String> userIds = new SparseArray<>();
	private @Nullable byte[] progress = null;
	/**
	 * Blob sent by the in-flight refresh, with updatingProgressId naming that refresh; a null blob
	 * and id 0 mean nothing is in flight.
	 */
	private @Nullable byte[] updatingProgress = null;
	private int updatingProgressId = 0;

	/**
	 * Pre-incremented, so the first task id is 1 and 0 stays free to mean the request was refused.
	 */
	private int nextTaskId = 0;

	static
	{
		inviteStates.put("ok", EInviteStatus.OK);
		inviteStates.put("invited", EInviteStatus.ALREADY_INVITED);
		inviteStates.put("self", EInviteStatus.SELF);
		inviteStates.put("duplicate", EInviteStatus.DUPLICATE);
	}

	@Keep
	public Friends(final @NonNull Communicator communicator, final @Nullable IFriends listener)
	{
		super(communicator, "Friends");
		this.listener = listener;
		PostInit();
	}

	@Override
	protected @NonNull JSONObject BuildRefreshQuery(final int progressId, final @NonNull JSONObject json, final boolean extendParams)
	{
		// The blob is captured under the lock so that the Base64 encoding below runs outside it.
		byte[] progressToSend = null;
		synchronized(this)
		{
			// Hands off only when no upload is in flight and at least one id is set; clearing
			// progress lets a newer SetProgress queue a separate blob meanwhile.
			if(updatingProgress == null && progress != null && userIds.size() > 0)
			{
				updatingProgress = progress;
				progressToSend = updatingProgress;
				progress = null;
				updatingProgressId = progressId;
			}

			// One id is sent as a plain string and several as an array under the same key; with no
			// ids the key is left out.
			if(userIds.size() == 1)
			{
				Utils.JSONPut(json, "fbid", userIds.valueAt(0));
			}
			else if(userIds.size() > 1)
			{
				final JSONArray ids = new JSONArray();
				for(int i = 0; i < userIds.size(); ++i)
				{
					ids.put(userIds.valueAt(i));
				}

				Utils.JSONPut(json, "fbid", ids);
			}
		}

		if(progressToSend != null)
		{
			Utils.JSONPut(json, "progress", Base64.encode(progressToSend));
		}

		return json;
	}
	@Override
	protected void Refresh(final int progressId, final @NonNull JSONObject json)
	{
		synchronized(this)
		{
			// Only the refresh that carried the blob clears it, so a success for any other
			// progressId leaves the in-flight upload pending.
			if(progressId != 0 && progressId == updatingProgressId)
			{
				updatingProgress = null;
				updatingProgressId = 0;
			}
		}
	}
	@Override
	protected void RefreshFailed(final int progressId)
	{
		synchronized(this)
		{
			if(progressId == updatingProgressId)
			{
				// The failed blob is restored only if no newer SetProgress arrived meanwhile, so
				// the newest blob is the one retried on the next query.
				if(progress == null)
				{
					progress = updatingProgress;
				}
				updatingProgress = null;
				updatingProgressId = 0;
			}
		}
	}

	@Keep
	public synchronized void SetId(final int id, final @NonNull String userId)
	{
		userIds.put(id, userId);
	}
	@Keep
	public synchronized void SetProgress(final @NonNull byte[] progress)
	{
		this.progress = progress;
	}
	@Keep
	public synchronized void UnsetId(final int id)
	{
		userIds.remove(id);
	}

	@Keep
	public int GetChallengers()
	{
		// With no id in slot 0, nothing is queued and 0 is returned, a value no real task id
		// takes.
		final String id = userIds.get(0);
		if(id == null)
		{
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.e(TAG, "Cannot get challengers: not logged in.");
			}

			return 0;
		}

		++nextTaskId;
		final int taskId = nextTaskId;

		Communicator().PushTask(new Runnable()
		{
			@WorkerThread
			@Override
			public void run()
			{
				final JSONObject json = new JSONObject();
				Utils.JSONPut(json, "cm", "pl");
				Utils.JSONPut(json, "fbid", id);

				final String str = Connection().SyncRequest(new Request.Data(json));

				// Both a null response and a body that does not parse as a JSON array report
				// failure through the callback queue.
				if(str == null)
				{
					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run()
						{
							if(listener != null) listener.OnFriendsChallengersFailed(taskId);
						}
					});
					return;
				}

				final JSONArray ids = Utils.JSONParseArray(str);
				if(ids == null)
				{
					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run()
						{
							if(listener != null) listener.OnFriendsChallengersFailed(taskId);
						}
					});
					return;
				}

				final List<String> idsList = new ArrayList<>();
				for(int i = 0; i < ids.length(); ++i)
				{
					final String id = ids.optString(i);
					idsList.add(id);
				}

				final String[] idsArray = idsList.toArray(new String[idsList.size()]);

				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if(listener != null) listener.OnFriendsChallengersReceived(taskId, idsArray);
					}
				});
			}
		}, 0);

		return taskId;
	}
	@Keep
	public int RequestFriendsProgress(final @NonNull String[] friendIds)
	{
		++nextTaskId;
		final int taskId = nextTaskId;

		Communicator().PushTask(new Runnable()
		{
			@WorkerThread
			@Override
			public void run()
			{
				// Results from all batches are merged here; if any batch fails, the whole task
				// reports failure and the earlier batches are dropped.
				final Map<String, byte[]> dataRead = new HashMap<>();
				// Ids are requested in batches of at most MAX_FRIENDS
				for(int i = 0; i < friendIds.length; i += MAX_FRIENDS)
				{
					// For 120 ids, i runs 0, 50 and 100, and the last range is clamped to
					// 100..120; an empty id array skips the loop and reports an empty map as
					// success.
					final String[] requestIds = Arrays.copyOfRange(friendIds, i, Math.min(i + MAX_FRIENDS, friendIds.length));

					final JSONObject json = new JSONObject();
					Utils.JSONPut(json, "cm", "fp");
					Utils.JSONPut(json, "fbtarget", new JSONArray(Arrays.asList(requestIds)));

					final String str = Connection().SyncRequest(new Request.Data(json));

					if(str == null)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if(listener != null) listener.OnFriendsProgressFailed(taskId);
							}
						});
						return;
					}

					final JSONObject data = Utils.JSONParse(str);
					if(data == null)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if(listener != null) listener.OnFriendsProgressFailed(taskId);
							}
						});
						return;
					}

					for(final Iterator<String> it = data.keys(); it.hasNext(); )
					{
						final String id = it.next();
						byte[] progress;
						try
						{
							// An entry that is not valid Base64 is stored as an empty array rather
							// than failing the task; a key repeated in a later batch overwrites
							// the earlier entry.
							progress = Base64.decode(data.optString(id));
						}
						catch(Base64DecoderException ignored)
						{
							progress = new byte[0];
						}
						dataRead.put(id, progress);
					}
				}

				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if(listener != null) listener.OnFriendsProgressReceived(taskId, dataRead);
					}
				});
			}
		}, 0);

		return taskId;
	}
	@Keep
	public int InviteFriends(final int id, final @NonNull String[] friendIds, final int pointsType)
	{
		// Unlike GetChallengers, the sender comes from the caller's slot; an empty slot logs the
		// error and returns 0 without queueing anything.
		final String userId = userIds.get(id);
		if(userId == null)
		{
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.e(TAG, "Cannot invite friends: not logged in.");
			}

			return 0;
		}

		++nextTaskId;
		final int taskId = nextTaskId;

		Communicator().PushTask(new Runnable()
		{
			@WorkerThread
			@Override
			public void run()
			{
				try
				{
					final JSONObject json = new JSONObject();
					json.put("cm", "invite");
					json.put("fbid", userId);
					json.put("fbtarget", new JSONArray(Arrays.asList(friendIds)));
					// The points type is sent as its decimal string, so 3 is sent as "3".
					json.put("ptype", "" + pointsType);

					final String str = Connection().SyncRequest(new Request.Data(json));

					if(str == null)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if(listener != null) listener.OnFriendsInviteFailed(taskId);
							}
						});
						return;
					}

					final JSONObject data = Utils.JSONParse(str);
					// A body that does not parse, or has no "Status" object, counts as failure.
					final JSONObject status = (data != null) ? data.optJSONObject("Status") : null;
					if(status == null)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if(listener != null) listener.OnFriendsInviteFailed(taskId);
							}
						});
						return;
					}

					final Iterator<String> it = status.keys();
					final Map<String, EInviteStatus> dataRead = new HashMap<>();
					while(it.hasNext())
					{
						final String key = it.next();
						// The value for each target id is looked up as a string, so any text not
						// in inviteStates is reported as UNKNOWN_ERROR.
						final EInviteStatus value = inviteStates.get(status.optString(key));
						dataRead.put(key, (value != null) ? value : EInviteStatus.UNKNOWN_ERROR);
					}

					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run()
						{
							if(listener != null) listener.OnFriendsInviteResponseReceived(taskId, dataRead);
						}
					});
				}
				catch(Throwable t)
				{
					// An exception thrown in this task, such as one from json.put, is only logged,
					// and only at the DETAILED log level.
					if(Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED))
					{
						Log.d(TAG, "Exception while performing task!");
						t.printStackTrace();
					}
				}
			}
		}, 0);

		return taskId;
	}
}
