/*
 * Each report starts as an insertion-ordered map holding the event name, gets its fields added,
 * and is written as one JSON line through AdLog.i. Nothing is returned or sent anywhere else.
 * Click reports go through adEvent, which adds the line item's type, vic and creative id. The
 * networks report instead carries the mediator, the duration, the pre-initialization flag and the
 * nested per-network map.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns each report into one JSON line ({"event":..., ...}) logged under the tag
 * "AdReportService", where the host's log collection picks it up.
 */
public class AdReportService {
    private static final String LOG_TAG = AdReportService.class.getSimpleName();

    public void reportNetworksInitialized(Map<String, Map<String, String>> networks, long durationMillis,
                                          MediatorType mediatorType) {
        // The short form always reports preInitialization as false.
        reportNetworksInitialized(networks, durationMillis, mediatorType, false);
    }

    /**
     * @param preInitialization whether the networks were started ahead of the mediator's own start
     */
    public void reportNetworksInitialized(Map<String, Map<String, String>> networks, long durationMillis,
                                          MediatorType mediatorType, boolean preInitialization) {
        Map<String, Object> report = event("networks_initialized");
        // String.valueOf turns a null mediator type into the text "null" instead of throwing.
        report.put("mediator", String.valueOf(mediatorType));
        report.put("duration_ms", durationMillis);
        report.put("pre_initialization", preInitialization);
        report.put("networks", networks);
        send(report);
    }

    public void reportClick(LineItem ad, String clickUrl) {
        Map<String, Object> report = adEvent("click", ad);
        report.put("click_url", clickUrl);
        send(report);
    }

    public void reportClickDetails(LineItem ad, String networkRequestId, String networkType, String adGroupId) {
        Map<String, Object> report = adEvent("click_details", ad);
        report.put("network_request_id", networkRequestId);
        report.put("network_type", networkType);
        report.put("ad_group_id", adGroupId);
        send(report);
    }

    private static Map<String, Object> event(String name) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("event", name);
        return report;
    }

    private static Map<String, Object> adEvent(String name, LineItem ad) {
        Map<String, Object> report = event(name);
        // The ad must not be null; its getters are called directly.
        report.put("type", ad.getType());
        report.put("vic", ad.getVic());
        report.put("creative_id", ad.getCreativeId());
        return report;
    }

    private static void send(Map<String, Object> report) {
        // JSONObject converts the whole map, including the nested networks map, into a single line
        // of text.
        AdLog.i(LOG_TAG, new JSONObject(report).toString());
    }
}
