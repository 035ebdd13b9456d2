package com.sellenia.wamp.util;

import android.content.Intent;
import android.os.Bundle;

import com.sellenia.wamp.factory.GoogleAnalyticsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Back stack of intents, newest first. Each entry is a list with the intent at index 0 and an
 * optional Map<String, Bundle> at index 1. The counters are static and shared by all instances.
 */
public class NavigationStack {
    private static final int MAX_SIZE = 10;
    private LinkedList<ArrayList<Object>> stack = new LinkedList<ArrayList<Object>>();
    private Map<String, Bundle> bundlesToPush;
    private Map<String, Bundle> lastBundles;

    private static int maxRealsize;
    private static int numPushes, numPops, numCuts;

    /**
     * realSize is pushes minus pops minus cuts. When it falls more than MAX_SIZE below its peak,
     * the event is reported once and the peak resets. For example, a peak of 15 that drops to 4
     * gives 11 > 10.
     */
    public void report() {
        int realSize = numPushes - numPops - numCuts;
        maxRealsize = Math.max(maxRealsize, realSize);
        if ((maxRealsize - realSize) > MAX_SIZE) {
            GoogleAnalyticsFactory.trackStackHistoryExhausted(MAX_SIZE);
            maxRealsize = 0;
        }
    }

    /**
     * Bundles are held until the next push and attached only to that entry.
     */
    public void addBundle(String key, Bundle bundle) {
        // ignore missing keys or bundles
        if (key == null || key.isEmpty() || bundle == null) {
            return;
        }

        // clear last bundles to prevent using them
        if (lastBundles != null) {
            lastBundles = null;
        }

        // prepare bundle inside the next push
        if (bundlesToPush == null) {
            bundlesToPush = new HashMap<String, Bundle>();
        }
        bundlesToPush.put(key, bundle);
    }

    public void clear() {
        stack.clear();
        numPops = 0;
        numPushes = 0;
        numCuts = 0;
        maxRealsize = 0;
    }

    public Bundle getBundle(String key) {
        return lastBundles != null ? lastBundles.get(key) : null;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public Intent pop(Intent intent) {
        numPops++;
        report();

        // If the top entry is the intent being left, it is discarded so that the entry beneath is
        // returned. Intent does not override equals, so only the same instance matches.
        if (!stack.isEmpty() && stack.get(0).get(0).equals(intent)) {
            stack.removeFirst();
        }

        if (!stack.isEmpty()) {
            //remove first (latest) intent in stack
            ArrayList<Object> element = stack.removeFirst();
            intent = (Intent) element.get(0);

            // if it is a element with bundles then save it as last bundle
            if (element.size() > 1) {
                // lastBundles changes only when the popped entry carries bundles. Otherwise the
                // previous map stays.
                lastBundles = (Map<String, Bundle>) element.get(1);
            }
        } else {
            intent = null;
        }

        return intent;
    }

    @SuppressWarnings("unchecked")
    public void push(Intent intent) {
        numPushes++;
        report();

        // On an empty stack there is no duplicate or reorder check.
        if (stack.isEmpty()) {
            ArrayList<Object> element = new ArrayList<Object>();
            element.add(intent);

            // add bundle if we have any open
            if (bundlesToPush != null) {
                element.add(bundlesToPush);
            }

            // only use bundles once
            bundlesToPush = null;

            stack.addFirst(element);
        } else {
            // on flag FLAG_ACTIVITY_REORDER_TO_FRONT drop older entries of the same activity
            boolean reorderToFront = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            if (reorderToFront) {
                pushReorderToFront(intent);
            } else {
                pushUnique(intent);
            }

            // we need a max stack size of 10
            if (stack.size() > 10) {
                stack.removeLast();
                numCuts++;
            }
        }
    }

    /**
     * If the intent has FLAG_ACTIVITY_REORDER_TO_FRONT set, finds and removes activities from the stack
     * with the same class name as the intent's destination class.
     */
    @SuppressWarnings("unchecked")
    public void removePotentialDuplicates(Intent intent) {
        // Matching is by component class name. This intent and every stored one need a non-null
        // component.
        boolean reorderToFront = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        if (reorderToFront) {
            Iterator<ArrayList<Object>> iterator = stack.iterator();
            while (iterator.hasNext()) {
                Intent next = (Intent) iterator.next().get(0);
                if (next.getComponent().getClassName().equals(intent.getComponent().getClassName())) {
                    iterator.remove();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void pushReorderToFront(Intent intent) {
        Iterator<ArrayList<Object>> iterator = stack.iterator();
        while (iterator.hasNext()) {
            Intent next = (Intent) iterator.next().get(0);
            if (next.getComponent().getClassName().equals(intent.getComponent().getClassName())) {
                iterator.remove();
            }
        }

        pushUnique(intent);
    }

    private void pushUnique(Intent intent) {
        // When the same intent is already on top, nothing is pushed, and pending bundles wait for
        // the next push.
        if (stack.isEmpty() || !stack.get(0).get(0).equals(intent)) {
            ArrayList<Object> element = new ArrayList<Object>();
            element.add(intent);

            // add bundle if we have any open
            if (bundlesToPush != null) {
                element.add(bundlesToPush);
            }

            // only use bundles once
            bundlesToPush = null;

            stack.addFirst(element);
        }
    }
}
