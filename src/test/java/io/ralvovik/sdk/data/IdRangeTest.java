/*
 * Checks that IdGenerator hands out consecutive ids from its leased range and leases a new range
 * from the uniqueidrange API once the old one runs out. The background executor runs inline, so
 * each getId callback has fired before the next call is made. The test itself leases a range
 * between the two, so the generator's renewal must skip past it.
 */
package io.ralvovik.sdk.data;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.utils.IdGenerator;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule of situation ids: consecutive ids from the leased range, and a new lease once it is used up. */
@RunWith(RobolectricTestRunner.class)
public class IdRangeTest {

    @Test
    public void aUsedUpRangeIsRenewedFromTheApi() throws Exception {
        Backend.initialize();
        Backend.await(() -> RalvovikSDK.intentsManager().IsIntentsInitialized());
        IdGenerator.getInstance().bgExecutor = Runnable::run;
        AtomicLong last = new AtomicLong();
        IdGenerator.getInstance().getId((id, e) -> last.set(id));
        // Another device leases the range after this one's, so the renewed range starts past it.
        JsonNode next = new ObjectMapper().readTree(RemoteUtils.queryRalvovikApi(Backend.APP_ID, Backend.CLIENT_KEY, "v2", "uniqueidrange"));
        long first = last.get();
        int issued = 0;
        // Counts calls until the id reaches lower_bound - 1, the last id before the test's own
        // lease. For example, from 1000 with a queried range of 2000..2999, the loop issues 999
        // ids and ends at 1999.
        for (; last.get() < next.path("lower_bound").asLong() - 1; issued++) {
            IdGenerator.getInstance().getId((id, e) -> last.set(id));
        }
        assertEquals(first + issued, last.get());
        IdGenerator.getInstance().getId((id, e) -> last.set(id));
        // Continuing that example, the next id is 3000, the start of the renewed lease.
        assertEquals(next.path("upper_bound").asLong() + 1, last.get());
    }
}
