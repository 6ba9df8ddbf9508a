// Stand-in for the device's launcher: the README's start command runs this class alone
// (mvn test -Dtest=RegisterLauncher). It starts the register, prints what the screen shows and
// writes a picture of it to target/register.png.
package com.calvotro.engine;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RegisterLauncher {

  @Test
  public void start() throws Exception {
    Activity activity = Host.start();
    File png = new File("target/register.png");
    Host.writePng(activity, png);
    System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
    for (String text : Host.visibleTexts(activity)) {
      System.out.println("   " + text);
    }
    System.out.println("== screen written to " + png.getAbsolutePath());
  }
}
