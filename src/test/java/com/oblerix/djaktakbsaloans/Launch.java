package com.oblerix.djaktakbsaloans;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start under Robolectric: {@code mvn -B -q test -Dtest=Launch [-Dactivity=NAME]} starts the
 * player screen NAME (AudioPlayerActivity by default), does the host's part and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "AudioPlayerActivity");
        Host host = new Host();
        Activity screen = Robolectric.buildActivity(Class.forName(Launch.class.getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).setup().get();
        host.run();
        System.out.println(screen.getTitle() + " (" + name + ")");
        for (TextView cell : Host.gridCells(screen)) {
            System.out.println("  " + cell.getText());
        }
    }
}
