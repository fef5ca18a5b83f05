/*
 * Fetches the current time from NTP servers on one background thread. getTime submits a query and
 * returns a Future that yields the server's transmit time in Java milliseconds, or 0 when the
 * query fails. queryNetworkTime first resolves a server name, retrying and rotating servers, then
 * queries the resolved address with its own retries.
 */
package com.galnemex.tcgbase;

import android.content.Context;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkTimeClient
{
    /**
     * The servers are the comma-separated "ntp_servers" setting of the app's preferences, or the
     * default ones.
     */
    public NetworkTimeClient(final Context context)
    {
        String names = context.getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("ntp_servers", null);
        // Names are split on commas without trimming, e.g. "a.org,b.org" gives two servers. An
        // empty or absent setting falls back to DEFAULT_SERVERS.
        servers = (names != null && !names.isEmpty()) ? names.split(",") : DEFAULT_SERVERS;
    }

    public Future<Long> getTime()
    {
        // The single-thread executor runs queries one at a time in submission order. Any throwable
        // is logged and turned into 0, so the Future reports failure as 0 rather than as an
        // exception.
        return executor.submit(new Callable()
        {
            @SuppressWarnings("ConstantConditions")
            @Override
            public Object call()
            {
                return getTime();
            }

            public Long getTime()
            {
                Long result = 0L;
                try
                {
                    result = queryNetworkTime();
                } catch(Throwable e) {
                    Debug.log(e);
                }

                return result;
            }
        });
    }

    private long queryNetworkTime() {
        // failed lookups on one server before switching to the next
        final int SUPERSERVERS_MAX_RETRY_FACTOR = 5;
        int retries = 0;
        // Each loop may fail up to 10 times per server, e.g. 20 times with the two default
        // servers. The counter is reset between the two loops.
        int maxRetry = 10 * servers.length;
        final NTPUDPClient client = new NTPUDPClient();
        // Without a timeout a lost reply would block the receive for good.
        client.setDefaultTimeout(5000);
        int counter = 0;
        TimeInfo timeInfo = null;

        InetAddress inetAddress = null;
        while(inetAddress == null)
        {
            try {
                inetAddress = InetAddress.getByName(servers[counter]);
            } catch(UnknownHostException e) {
                inetAddress = null;
                retries += 1;
                // After the fifth failed lookup, every further failure moves to the next server
                // and wraps round. With two servers, failures 1 to 4 stay on the first, the 5th
                // switches to the second, and the 6th switches back.
                if(retries >= SUPERSERVERS_MAX_RETRY_FACTOR) {
                    counter += 1;
                    counter = counter % servers.length;
                }
                try {
                    Thread.sleep(500);
                } catch(InterruptedException i) {
                    // A cancelled query ends instead of retrying.
                    retries = maxRetry;
                }
            } catch(Throwable e) {
                inetAddress = null;
                Debug.log(e);
                retries = maxRetry;
            }

            if(retries >= maxRetry) {
                Debug.log("NetworkTime::getTime() Failed to get inetAddress");
                inetAddress = null;
                break;
            }
        }

        if(inetAddress != null)
        {
            retries = 0;
            do  {
                try {
                    // Timeouts and other IOExceptions retry the same address after 500 ms; any
                    // other throwable stops the loop at once.
                    timeInfo = client.getTime(inetAddress);
                } catch(IOException e) {
                    timeInfo = null;
                    retries++;
                    try {
                        Thread.sleep(500);
                    } catch(InterruptedException i) {
                        // A cancelled query ends instead of retrying.
                        retries = maxRetry;
                    }
                } catch(Throwable e) {
                    timeInfo = null;
                    Debug.log(e);
                    retries = maxRetry;
                }
            } while(retries < maxRetry && timeInfo == null);

            if(timeInfo == null) {
                Debug.log("NetworkTime::getTime() Failed to get timeInfo");
            }
        }

        client.close();

        // Uses the reply's transmit time with no correction for network delay; 0 marks failure.
        return timeInfo != null ? timeInfo.getMessage().getTransmitTimeStamp().getTime() : 0L;
    }

    private static final String[] DEFAULT_SERVERS = new String[] {
            "time.google.com",
            "pool.ntp.org"
    };

    private final String[] servers;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
}
