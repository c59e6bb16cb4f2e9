package cn.soldevex.clink.v3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, with Robolectric as the host: it creates CLApplication from the manifest and launches
 * MainActivity as Android would, then prints what the screen shows. Not part of the suite; the
 * README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // setup() drives the activity through create, start, resume and visible, as a launch
        // would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        // Prints null when no toast has been shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("activity finishing: " + activity.isFinishing());
    }
}
