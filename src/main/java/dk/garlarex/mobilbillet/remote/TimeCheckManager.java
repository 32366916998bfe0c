/*
 * Asks the server, without authorization, for its current time and tells the callback whether the
 * device clock is within five minutes of it. The callback gets false on a network failure, an
 * unsuccessful or empty response, an unparsable time or a larger drift.
 */
package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.model.TimeCheck;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

public class TimeCheckManager {

    public static void verifyTime(final Action1<Boolean> callback) {
        final Call<TimeCheck> call = NetworkClient.get().getUnAuthorizedTimeCheckAPI().currentTime();

        call.enqueue(new Callback<TimeCheck>() {
           // 300,000 milliseconds is five minutes.
           public static final long MIN_5 = 300000L;

           @Override
           public void onResponse(Call<TimeCheck> call, Response<TimeCheck> response) {
               if (response.isSuccess() && response.body() != null) {
                   final String ticketTime = response.body().ticketTime;
                   final Date serverTime = DateTimeUtils.parseDateFromServer(ticketTime);
                   if (serverTime != null) {
                       // A positive value means the server is ahead. For example, a server time of
                       // 12:04:00 against a device time of 12:00:00 gives 240000, which is below
                       // 300000, so the result is true. A drift of exactly 300000 gives false
                       // because the test is strict.
                       final long timeDiff = serverTime.getTime() - System.currentTimeMillis();
                       if (Math.abs(timeDiff) < MIN_5) {
                           callback.call(true);
                           return;
                       }
                   }
               }

               callback.call(false);
           }

            @Override
            public void onFailure(Call<TimeCheck> call, Throwable t) {
                callback.call(false);
            }
        });
    }
}
