/*
 * Stores and reads page files in the app's private files directory. saveFile writes a downloaded
 * page's text as UTF-8, replacing any earlier copy. getScreen parses a saved file as a plist into
 * a Screen; for home.plist, that also sets the app-wide values.
 */
package com.quamelia.storage;

import android.content.Context;

import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The pages, kept as plist files in the app's private storage. */
public class FileHandler {
    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    public boolean fileExists(String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    /** The saved page, or null when it is missing or unreadable. */
    public Screen getScreen(String name) {
        try {
            // Any failure gives null: a missing file, a bad plist, or a root that is not a
            // dictionary. Callers can therefore treat an unreadable page like a missing one, and
            // the tests check that such pages are downloaded again.
            return new Screen(name, (Map<?, ?>) PropertyListParser.parse(new File(context.getFilesDir(), name)).toJavaObject());
        } catch (Exception e) {
            return null;
        }
    }

    public void saveFile(String name, String content) throws IOException {
        // An IOException reaches the caller; setupInitialData then reports the download as failed.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
