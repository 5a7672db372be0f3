/*
 * A single shared instance, reached through INSTANCE because the constructor is private; it
 * displays as root, the same name GxActivity.ROOT shows, yet it is a separate object.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

public class GxApplicationActivity extends GxActivity {

    public static final GxApplicationActivity INSTANCE = new GxApplicationActivity();

    private GxApplicationActivity() {
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return "root";
    }

}
