/*
 * Wraps one parsed plist page as a map and reads its fields by key. Every getter casts, so a value
 * of another type throws ClassCastException. Building a Screen for home.plist also replaces the
 * static home map, which the static app-wide getters read. Until then those getters give null, or
 * an empty incorrect text.
 */
package com.quamelia.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A page of the app, as its plist gives it; home.plist also holds the app-wide values. */
public class Screen {
    private static Map<?, ?> home = new HashMap<>();
    private final Map<?, ?> page;

    public Screen(String fileName, Map<?, ?> page) {
        this.page = page;
        if (fileName.equals("home.plist")) {
            home = page;
        }
    }

    public static String getLoginPage() {
        return (String) home.get("loginPage");
    }

    public static String getAppType() {
        return (String) home.get("appType");
    }

    public static String getLoginUrl() {
        return (String) home.get("loginUrl");
    }

    public static String getIncorrectText() {
        return home.containsKey("incorrectText") ? (String) home.get("incorrectText") : "";
    }

    public String getName() {
        return (String) page.get("name");
    }

    public String getImage2() {
        return (String) page.get("image2");
    }

    public String getImage3() {
        return (String) page.get("image3");
    }

    public List<ScreenElement> getScreenElements() {
        List<ScreenElement> elements = new ArrayList<>();
        if (page.containsKey("elements")) {
            // The elements value must be an array of dictionaries, as the plist parser gives them;
            // each becomes a ScreenElement over the same map. A page without elements gives an
            // empty list.
            for (Object element : (Object[]) page.get("elements")) {
                elements.add(new ScreenElement((Map<?, ?>) element));
            }
        }
        return elements;
    }
}
