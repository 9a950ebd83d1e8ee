package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.zenrenix.taxophone.Launcher;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SmsCodeTest {
    private static final String PHONE = "+79130000079";
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /**
     * The login code's SMS is read with the rider's consent: the system broadcasts that an SMS came
     * with its consent screen, the app opens it, and the message it returns fills the code and logs in.
     */
    @Test
    public void smsCodeLogsIn() throws Exception {
        Activity auth = Launcher.toCodeStep(PHONE);
        // The system (Play services) sends the broadcast with the permission it holds.
        shadowOf(auth.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        auth.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        Launcher.waitFor(() -> false, 300);
        ShadowActivity.IntentForResult asked = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(848, asked.requestCode);

        shadowOf(auth).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Taxophone code: " + servers.smsCode(PHONE)));
        Activity shown = Launcher.follow();
        assertTrue(Launcher.visibleTexts(shown).toString(), Launcher.visibleTexts(shown).contains("Profile"));
    }
}
