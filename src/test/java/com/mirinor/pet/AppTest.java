package com.mirinor.pet;

import com.unity3d.player.UnityHost;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// Starts the app as UnityHost does; each test is a new process for the app's static state.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final UnityHost host = new UnityHost();

    @Before
    public void startApp() throws Exception {
        // Both static flags are cleared before start, so an IAB init from an earlier test doesn't
        // carry into this one.
        ReflectionHelpers.setStaticField(MirinorIabHelper.class, "mbInited", false);
        ReflectionHelpers.setStaticField(MirinorIabHelper.class, "mbIniting", false);
        host.start();
    }

    @After
    public void stopApp() throws Exception {
        host.stop();
    }

    /**
     * Parts are joined with tabs, so no argument may contain a tab itself.
     */
    protected Object play(String... parts) throws Exception {
        return host.play(String.join("\t", parts));
    }

    // what UnityPlayer, the native library and the host printed
    protected String out() {
        return new String(host.output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Substring match against every message logged under the tag.
     */
    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
