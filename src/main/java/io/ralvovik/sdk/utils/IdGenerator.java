package io.ralvovik.sdk.utils;

import android.support.annotation.VisibleForTesting;

import bolts.Task;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import junit.framework.Assert;

/**
 * Hands out IDs from a numeric range leased from the API. The singleton holds one range at a time
 * and fetches a new one when it is used up.
 */
public class IdGenerator {
  private long startIDRange = 0 ;
  private long endIDRange = 0;
  private long nextID = 0;

  private String clientKey;
  private String appId;

  private final Object lock = new Object();

  public static IdGenerator getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Holder idiom: INSTANCE is built on the first getInstance() call, and class initialisation
   * makes that happen exactly once.
   */
  private static class SingletonHolder {
    private static final IdGenerator INSTANCE = new IdGenerator();
  }

  private static final class IDRangeResponse {
    @JsonProperty("machine_id")
    int machineId ;

    @JsonProperty("lower_bound")
    long lowerBound ;

    @JsonProperty("upper_bound")
    long upperBound ;
  }

  @VisibleForTesting
  public Executor bgExecutor = Task.BACKGROUND_EXECUTOR;

  private IdGenerator() {}

  /**
   * Zero bounds count as invalid, so the initial 0/0/0 state forces a fetch. The range is
   * inclusive: for bounds 100..102, IDs 100, 101 and 102 are issued, then nextID 103 triggers a
   * new fetch.
   */
  private boolean isIdBufferValid() {
    if (startIDRange > 0 && endIDRange > 0 && nextID >= startIDRange && nextID <= endIDRange) {
      return true;
    }
    return false;
  }

  /**
   * Must run before getId, whose assertions fail on a null appId or clientKey. The prefetch runs
   * in the background under the lock, so getId waits for it, and an IOException there only faults
   * the returned Task.
   */
  public void init(String appId, String clientKey) {
    this.appId = appId;
    this.clientKey = clientKey;
    Task.callInBackground(new Callable<Void>() {
      @Override
      public Void call() {
        synchronized (lock) {
          try {
            getIDCacheFromAPI();
          } catch (IOException e) {
            throw new RuntimeException();
          }
        }
        return null;
      }
    });

  }

  /**
   * Runs on bgExecutor. The lock makes check, fetch and increment one step, so this instance never
   * issues the same ID twice within a range.
   */
  public void getId(final IdCallBack idCallBack) {
    Assert.assertNotNull(appId);
    Assert.assertNotNull(clientKey);

    Task.call(new Callable<Void>() {
      @Override
      public Void call() {
        synchronized (lock) {
          if (!isIdBufferValid()) {
              try {
                  getIDCacheFromAPI();
              }
              catch (IOException e) {
                  // On failure the callback gets the error, with id 0, which is never issued.
                  if (idCallBack != null) {
                    idCallBack.done(0, e);
                  }
                  throw new RuntimeException("ID Not Generated");
              }
          }

          // A null callback consumes no ID, because the increment happens only inside this branch.
          if (idCallBack != null) {
            idCallBack.done(nextID++, null);
          }
        }
        return null;
      }
    }, bgExecutor);
  }


  public interface  IdCallBack {
      public void done(long id, Exception e);
  }

  /**
   * Blocking network call, made under the lock. It replaces the whole range and resets nextID to
   * the new lower bound.
   */
  private void getIDCacheFromAPI() throws IOException {
    String version = "v2", queryString = "uniqueidrange";
    String idRangeResponseStr = RemoteUtils.queryRalvovikApi(this.appId, clientKey, version, queryString);
    final ObjectMapper objectMapper = new ObjectMapper();

    final IDRangeResponse idRangeResponse = objectMapper.readValue(idRangeResponseStr, IDRangeResponse.class);

    /* initialize the values from the api */
    this.startIDRange = idRangeResponse.lowerBound;
    this.endIDRange = idRangeResponse.upperBound;
    this.nextID = this.startIDRange;
  }
}
