/*
 * Runs the profile fragment in a host activity of its own and checks that the stored user's name
 * reaches its name view once the read is answered. It then builds a second host and takes it
 * through pause, stop and destroy at once. The idle afterwards lets that host's read finish with
 * no live view. That second part has no assertion, so it passes only if nothing throws.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dallatra.bemydatecameroon.Fragment.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J25: ProfileFragment, which nothing in the app starts, in a host of its own. */
public class ProfileFragmentTest extends AppTest {

    /**
     * An empty activity whose only role is to implement the fragment's listener interface.
     */
    public static class Host extends FragmentActivity implements ProfileFragment.OnFragmentInteractionListener {
    }

    private static ActivityController<Host> host() {
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        // commitNow attaches the fragment synchronously, so its view exists before the caller
        // idles and looks up the name.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProfileFragment()).commitNow();
        return host;
    }

    @Test
    public void profileShowsAndAReadEndingAfterTheHostIsGoneIsDropped() throws Exception {
        signIn(PHONE);
        put("Users/" + UID, user(UID, "Ama", "Woman"));
        ActivityController<Host> shown = host();
        idle();
        assertEquals("Ama", ((TextView) shown.get().findViewById(R.id.name)).getText().toString());

        // This second host is distinct from the one shown above. Its read is still pending when it
        // is destroyed.
        host().pause().stop().destroy();
        idle();
    }
}
