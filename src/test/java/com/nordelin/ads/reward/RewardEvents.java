/*
 * Records every RewardAdListener and RewardAdExtraListener call as a text event, so tests can wait
 * for calls and compare them by string and position.
 */
package com.nordelin.ads.reward;

import com.nordelin.testing.HostTestCase;

import java.util.ArrayList;
import java.util.List;

/** The app's listeners: each call noted as "name:pubId[:detail]". */
class RewardEvents implements RewardAdListener, RewardAdExtraListener {
    /**
     * Appended in call order; tests read order from it with indexOf.
     */
    final List<String> events = new ArrayList<>();

    public void onAdStockOK(String pubId) { events.add("onAdStockOK:" + pubId); }
    public void onReady(String pubId) { events.add("onReady:" + pubId); }
    public void onPlay(String pubId) { events.add("onPlay:" + pubId); }
    public void onCompleted(String pubId) { events.add("onCompleted:" + pubId); }
    public void onClose(String pubId, boolean userCancel) { events.add("onClose:" + pubId + ":" + userCancel); }
    /**
     * The error is recorded by its number, as in "onFailed:reward-pub:2013".
     */
    public void onFailed(String pubId, RewardError err) { events.add("onFailed:" + pubId + ":" + err.getErrorNumber()); }
    public void onClick(String pubId) { events.add("onClick:" + pubId); }
    public void onReplay(String pubId) { events.add("onReplay:" + pubId); }
    public void onUnmute(String pubId) { events.add("onUnmute:" + pubId); }
    public void onMute(String pubId) { events.add("onMute:" + pubId); }

    /**
     * Returns once the exact string is present and never removes it, so a later wait for the same
     * string returns at once.
     */
    void waitFor(String event) throws InterruptedException {
        HostTestCase.waitUntil(() -> events.contains(event));
    }
}
