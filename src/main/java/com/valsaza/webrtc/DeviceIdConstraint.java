/*
 * Pulls a device id out of a media constraints map: the top-level "deviceId" value wins, and only
 * if it yields nothing are the maps in an "optional" list searched for "sourceId".
 */
package com.valsaza.webrtc;

import java.util.List;
import java.util.Map;

public final class DeviceIdConstraint {

    private DeviceIdConstraint() {}

    public static String read(Map<String, ?> constraints) {
        if (constraints == null) {
            return null;
        }
        String deviceId = value(constraints.get("deviceId"));
        if (deviceId != null) {
            return deviceId;
        }
        // Entries that are not maps are skipped, and the first entry whose "sourceId" resolves to
        // a non-empty string is returned.
        Object optional = constraints.get("optional");
        if (optional instanceof List<?>) {
            for (Object option : (List<?>) optional) {
                if (option instanceof Map<?, ?>) {
                    String sourceId = value(((Map<?, ?>) option).get("sourceId"));
                    if (sourceId != null) {
                        return sourceId;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves recursively: an empty string counts as absent, a map prefers "exact" over "ideal",
     * and a list gives its first usable element, so {"exact": ""} falls back to "ideal".
     */
    private static String value(Object value) {
        if (value instanceof String) {
            String deviceId = (String) value;
            return deviceId.isEmpty() ? null : deviceId;
        }
        if (value instanceof Map<?, ?>) {
            Map<?, ?> constraint = (Map<?, ?>) value;
            String exact = value(constraint.get("exact"));
            return exact != null ? exact : value(constraint.get("ideal"));
        }
        if (value instanceof List<?>) {
            for (Object candidate : (List<?>) value) {
                String deviceId = value(candidate);
                if (deviceId != null) {
                    return deviceId;
                }
            }
        }
        return null;
    }
}
