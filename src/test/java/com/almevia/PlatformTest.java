package com.almevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getui.push.CustomIntentService;
import com.getui.push.CustomPushService;

import org.junit.Test;

public class PlatformTest extends GameTest {

    @Test
    public void initStartsPushAnalyticsAndSdk() {
        Intent push = shadowOf(activity).getNextStartedService();
        assertEquals(CustomPushService.class.getName(), push.getComponent().getClassName());
        Intent intentService = shadowOf(activity).getNextStartedService();
        assertEquals(CustomIntentService.class.getName(), intentService.getComponent().getClassName());
        assertTrue(logs("TalkingData").contains("init cm"));
        assertTrue(logs("JediData").contains("init CN-p16s cm|cm debug=false"));
    }
}
