package com.sf.sdk.platform;

import static com.pelvozo.start.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.pelvozo.GameTest;
import com.sf.sdk.core.R;
import com.sf.sdk.dialog.UpdateDialog;
import com.sf.server.SdkServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The update prompt, in a process of its own: only a start's first init asks the server for the init config.
 */
public class AppUpdateTest extends GameTest {

    @Test
    public void newerVersionInTheInitConfigShowsAForcedUpdate() throws Exception {
        SdkServer.setInitConfig("{\"version\": {\"versionCode\": 2, \"versionName\": \"2.0\","
                + " \"url\": \"http://127.0.0.1:18080/download\", \"forceUpdate\": 1}}");
        launchGame();
        UpdateDialog dialog = awaitDialog(UpdateDialog.class);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(texts(dialog).contains(context.getString(R.string.sf_update_content_force, "2.0")));
        assertEquals(View.GONE, dialog.findViewById(R.id.sf_update_cancel).getVisibility());

        // Cleared first, so getNextStartedActivity below returns what the confirm click starts and
        // not an activity queued during launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.findViewById(R.id.sf_update_confirm).performClick();
        assertEquals("http://127.0.0.1:18080/download",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Confirm opens the download but leaves a forced update dialog up.
        assertTrue(dialog.isShowing());
        // Saved: the next start's init reads this config.
        assertEquals(2, SdkHelper.loadInitConfig().getVersionInfo().getVersionCode());
    }
}
