/*
 * Wraps one element's map and reads name, type and typeExtra. BasicActivity.handleEvent acts on
 * type landing or web, using typeExtra as the page file or the URL.
 */
package com.quamelia.entity;

import java.util.Map;

public class ScreenElement {
    private final Map<?, ?> element;

    public ScreenElement(Map<?, ?> element) {
        this.element = element;
    }

    public String getName() {
        return (String) element.get("name");
    }

    public String getType() {
        return (String) element.get("type");
    }

    public String getTypeExtra() {
        return (String) element.get("typeExtra");
    }

    /** The list shows an element by its name. */
    @Override
    public String toString() {
        return getName();
    }
}
