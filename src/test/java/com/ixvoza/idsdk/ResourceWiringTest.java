/*
 * Checks under Robolectric that ids from the generated R class resolve to the expected resources:
 * the app_name string's entry name, the biometric popup's cancel button text and the layout_hide
 * layout.
 */
package com.ixvoza.idsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceWiringTest {
    @Test
    public void pinnedIdsOfTheGivenRResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("Cancel", context.getString(R.string.biometric_popup_cancel_button));
        assertEquals("layout_hide", context.getResources().getResourceEntryName(R.layout.layout_hide));
    }
}
