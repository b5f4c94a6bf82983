/*
 * Runs the app as a JUnit test against the local VendorServer. It waits until the home list has an
 * adapter, then uses settle so the rest of the page can load. It then prints the action bar title,
 * each list item by name and each button label to standard output. Nothing is asserted beyond
 * await's own check.
 */
package com.quamelia;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

/** The start (no test): runs the app against the vendor stand-in and prints its home screen. */
public class Start extends Host {

    @Test
    public void run() throws Exception {
        HomeActivity home = start(launcherIntent());
        ListView list = list(home);
        await(() -> list.getAdapter() != null);
        settle();
        System.out.println("== " + home.getSupportActionBar().getTitle() + " ==");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("list: " + list.getAdapter().getItem(i));
        }
        for (int i = 0; i < buttons(home).getChildCount(); i++) {
            System.out.println("button: " + ((Button) buttons(home).getChildAt(i)).getText());
        }
    }
}
