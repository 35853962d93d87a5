/*
 * Keeps one shared, lazily created instance whose say() sends the text as an announcement event
 * through the AccessibilityManager of Constants.mainActivity.
 */
package com.zenterex;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Announces a text through the app's AccessibilityManager, for instance the progress of a file
 * transfer.
 */
public class AccessibilityUtil {

    private static AccessibilityUtil instance = null;

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized AccessibilityUtil getInstance() {
        if (instance == null) {
            instance = new AccessibilityUtil();
        }
        return instance;
    }

    public void say(String text) {
        // Constants.mainActivity must be set before the first call, because it supplies the system
        // service.
        AccessibilityManager manager = (AccessibilityManager) Constants.mainActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When no accessibility service is on, the text is dropped and no event is sent.
        if (manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);
            manager.sendAccessibilityEvent(event);
        }
    }
}
