package com.elvovex.lagu_via_vallen_terbaru;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: launches each player as the launcher does (ACTION_MAIN,
 * CATEGORY_LAUNCHER), lets its playlist manager run and prints the track titles it shows. Kept
 * out of the default test run; run it with
 * mvn -q -B test -Dtest=LaunchExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launchEachPlayer() {
        print(PlayerTest.launch(Audioplayer_1585552369_374ca144db.class));
        print(PlayerTest.launch(Audioplayer_1585552375_3f00efb970.class));
    }

    private static void print(Activity player) {
        System.out.println(player.getTitle() + " (" + player.getClass().getSimpleName() + "):");
        for (String title : PlayerTest.titles(player)) {
            System.out.println("  " + title);
        }
    }
}
