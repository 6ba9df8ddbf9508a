package com.calvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** UnstableCallClient retries a provider call that fails over binder, and gives up on other errors. */
@RunWith(RobolectricTestRunner.class)
public class UnstableCallClientTest {

  private static final String AUTHORITY = "com.calvotro.test.flaky";
  private static final Uri URI = Uri.parse("content://" + AUTHORITY);

  /** Fails its first "failures" calls as a dead binder would (RemoteException), then answers; "broken" throws. */
  public static class FlakyProvider extends CallOnlyProvider {
    static int failures;
    static int calls;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      calls++;
      if ("broken".equals(method)) {
        throw new IllegalArgumentException("no such method");
      }
      if (calls <= failures) {
        FlakyProvider.<RuntimeException>sneakyThrow(new RemoteException("provider process died"));
      }
      Bundle answer = new Bundle();
      answer.putString("echo", arg + ":" + extras.getString("x"));
      return answer;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
      throw (T) t;
    }
  }

  @Test
  public void retriesUntilTheProviderAnswers() {
    Bundle fallback = new Bundle();
    UnstableCallClient client = new UnstableCallClient(RuntimeEnvironment.getApplication().getContentResolver(), URI);
    Bundle extras = new Bundle();
    extras.putString("x", "1");

    // no provider yet: five tries, then the default
    assertSame(fallback, client.call("get", "a", extras, fallback));

    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    Robolectric.buildContentProvider(FlakyProvider.class).create(info);
    FlakyProvider.failures = 2;
    FlakyProvider.calls = 0;
    assertEquals("a:1", client.call("get", "a", extras, fallback).getString("echo"));
    assertEquals(3, FlakyProvider.calls);

    FlakyProvider.failures = 10;
    FlakyProvider.calls = 0;
    assertSame(fallback, client.call("get", "a", extras, fallback));
    assertEquals(5, FlakyProvider.calls);

    // an error that is not a binder failure is not retried
    FlakyProvider.calls = 0;
    assertSame(fallback, client.call("broken", null, null, fallback));
    assertEquals(1, FlakyProvider.calls);
  }
}
