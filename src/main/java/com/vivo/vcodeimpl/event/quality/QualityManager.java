/*
 * Keeps a process-wide count of discarded events per module and reason, logging each discard.
 * Counts live only in memory and start at zero in each process. The key joins module id and reason
 * with a bar, e.g. module 98 and reason 11 count under 98|11.
 */
package com.vivo.vcodeimpl.event.quality;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the events each module discards, by reason (2 oversize, 11 undeclared, 12 post switch
 * off).
 */
public class QualityManager {
    private static final String TAG = RuleUtil.genTag(QualityManager.class);
    private static final QualityManager INSTANCE = new QualityManager();
    private final Map<String, AtomicInteger> discards = new ConcurrentHashMap<>();

    public static QualityManager getInstance() {
        return INSTANCE;
    }

    public void onDiscard(String moduleId, int reason, String eventId) {
        LogUtil.i(TAG, "discard " + moduleId + " " + eventId + " reason " + reason);
        // computeIfAbsent with an atomic increment keeps concurrent discards of the same key from
        // losing counts.
        discards.computeIfAbsent(moduleId + "|" + reason, key -> new AtomicInteger()).incrementAndGet();
    }

    public int getDiscardCount(String moduleId, int reason) {
        AtomicInteger count = discards.get(moduleId + "|" + reason);
        // A pair that was never discarded reads 0 rather than failing.
        return count == null ? 0 : count.get();
    }
}
