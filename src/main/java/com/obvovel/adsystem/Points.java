/*
 * Delivers server-granted rewards to the app and reports back which ones it accepted. Refresh
 * takes the rewards array from a server result. Unless a consume round is already running, it
 * queues a callback that offers each reward to the app listener, collects the accepted ones into a
 * consume request and sends it. The shared lock guards the consuming flag and the pending request.
 * The flag stays set until the request succeeds, is rejected or runs out of retries, and any
 * rewards that arrive meanwhile are ignored.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.obvovel.adsystem.Parameters.ELogLevels;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Points extends Module
{
    @Keep
    public interface IPoints
    {
        boolean OnPointsReceived(String rewardName, int rewardCount, int flags);
    }

    public static final int POINTS_DEFAULT = 0;
    /**
     * Bit flags passed to the listener; they come from each reward's type field.
     */
    public static final int POINTS_PREMIUM = 0x1;

    @NonNull
    private static final String TAG = "AdSystem: Points";
    /**
     * Number of resends after the first attempt, so a request goes out at most four times, 30
     * seconds apart.
     */
    private static final int CONSUME_RETRIES = 3;

    @NonNull
    private final Object lock = new Object();
    /**
     * True from the moment Refresh accepts a rewards batch until the consume request ends; while
     * it is set, new batches are dropped.
     */
    private boolean consuming = false;
    private int retryCount = 0;
    @Nullable
    private JSONObject consume = null;

    @Nullable
    final IPoints listener;

    @Keep
    public Points(@NonNull Communicator communicator, @Nullable IPoints listener)
    {
        super(communicator, "Points");

        this.listener = listener;

        PostInit();
    }

    @Override
    protected void Refresh(int progressId, @NonNull JSONObject result)
    {
        final JSONArray rewards = result.optJSONArray("rewards");

        synchronized(lock)
        {
            if(consuming)
                return;

            // Empty or absent rewards leave consuming unset, so the next result can still start a
            // round.
            if(rewards == null || rewards.length() == 0)
                return;

            consuming = true;
        }

        GetAdSystem().AddCallback(new Runnable()
        {
            @Override
            public void run()
            {
                final JSONArray consumedRewards = new JSONArray();
                for(int i = 0; i < rewards.length(); ++i)
                {
                    final JSONObject reward = rewards.optJSONObject(i);
                    final String name = reward.optString("name");
                    final int count = Utils.OptIntFormJson(reward, "count", 0);
                    final int flags = Utils.OptIntFormJson(reward, "type", 0);

                    int consumed = 0;

                    // Only a true return consumes the reward's full count. For example, an
                    // accepted reward with count 5 is added to the request, while count 0 is never
                    // added even if accepted.
                    if(listener != null && listener.OnPointsReceived(name, count, flags))
                        consumed = count;
                    else if(Communicator().LogLevelEnabled(ELogLevels.ALL))
                        Log.w(TAG, "Points wasn't consumed!");

                    if(consumed > 0)
                        consumedRewards.put(reward);
                }

                // The request is sent even when nothing was accepted, carrying an empty consume
                // array.
                consume = new JSONObject();
                try
                {
                    consume.put("consume", consumedRewards);
                }
                catch(JSONException ignored)
                {
                    if(Communicator().LogLevelEnabled(ELogLevels.ALL))
                        Log.e(TAG, "Exception while building points' consume request!");
                }

                // Reset for every new round before the first send; the delayed resend task
                // decrements it after each failed or canceled attempt.
                retryCount = CONSUME_RETRIES;
                final Request.Data data = new Request.Data(consume);
                Connection().RequestStartWithListener(data, requestListener);
            }
        });
    }

    @NonNull
    private final Request.Listener requestListener = new Request.Listener()
    {
        @Override
        protected void OnRequestCanceled()
        {
            // With no retries left the round ends and the next Refresh may start a new one.
            // Otherwise the stored request is sent again after 30 seconds; a count of 3 allows
            // three more sends before giving up.
            if(retryCount == 0)
            {
                synchronized(lock)
                {
                    consuming = false;
                    consume = null;
                }
            }
            else
            {
                Communicator().PushTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        --retryCount;

                        Assert.assertNotNull(consume);

                        Request.Data data = new Request.Data(consume);
                        Connection().RequestStartWithListener(data, requestListener);
                    }
                }, 30000L);
            }
        }

        @Override
        protected void OnRequestFailed(@NonNull Error error)
        {
            if(retryCount == 0)
            {
                synchronized(lock)
                {
                    consuming = false;
                    consume = null;
                }
            }
            else
            {
                Communicator().PushTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        --retryCount;

                        Assert.assertNotNull(consume);

                        Request.Data data = new Request.Data(consume);
                        Connection().RequestStartWithListener(data, requestListener);
                    }
                }, 30000L);
            }
        }

        @Override
        protected void OnResponseValidated(@NonNull String response)
        {
            // A validated response ends the round, and the rewards are not sent again.
            synchronized(lock)
            {
                consuming = false;
                consume = null;
            }
        }

        @Override
        protected void OnResponseValidationFailed(@NonNull Pair<String, String> validationError)
        {
            // A rejected response also ends the round without a retry, unlike a cancel or a
            // failure.
            synchronized(lock)
            {
                consuming = false;
                consume = null;
            }
        }
    };
}
