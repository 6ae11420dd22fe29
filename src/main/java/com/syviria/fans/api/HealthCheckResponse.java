/*
 * Holds the parsed reply to the HealthCheck action, filled by Gson from the SerializedName keys.
 * Status is raw text, with STATUS_ACTIVE as the one value named here. The maintenance window is
 * kept as raw text and parsed only on demand by the date getters, and the version limits are read
 * as JSON numbers into Double. Absent keys leave their fields null.
 */
package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class HealthCheckResponse {

    public static final String TAG = HealthCheckResponse.class.getSimpleName();

    public static final String STATUS_ACTIVE = "Active";

    public static final String ACTION = "HealthCheck";

    @SerializedName("Status")
    private String status;
    @SerializedName("MaintenanceStartDate")
    private String maintStartDateStr;
    @SerializedName("MaintenanceEndDate")
    private String maintEndDateStr;
    @SerializedName("MaintenanceUrl")
    private String maintUrl;

    /**
     * Version limits are Doubles, so they compare numerically, which means 2.10 and 2.1 are equal.
     */
    @SerializedName("MinimumApiVersion")
    private Double apiVersion;

    @SerializedName("MinimumiOSAppVersion")
    private Double minIOSVersion;
    @SerializedName("MinimumAndroidAppVersion")
    private Double minAndroidVersion;

    @SerializedName("LatestiOSAppVersion")
    private Double latestIOSVersion;
    @SerializedName("LatestAndroidAppVersion")
    private Double latestAndroidVersion;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Parses the start text with the pattern yyyy-MM-dd HH:mm:ss on each call; null or empty text
     * gives null, and text in any other shape makes Joda-Time throw IllegalArgumentException.
     */
    public LocalDateTime getMaintStartDate() {
        return maintStartDateStr != null && !maintStartDateStr.isEmpty() ? DateTimeFormat.forPattern(
                "yyyy-MM-dd HH:mm:ss").parseLocalDateTime(maintStartDateStr) : null;
    }

    /**
     * Raw text as received; getMaintStartDate is the parsed form.
     */
    public String getMaintStartDateStr() {
        return maintStartDateStr;
    }

    public void setMaintStartDateStr(String maintStartDateStr) {
        this.maintStartDateStr = maintStartDateStr;
    }

    /**
     * Same rules as getMaintStartDate, applied to the end text, so a reply with only a start date
     * gives null here.
     */
    public LocalDateTime getMaintEndDate() {
        return maintEndDateStr != null && !maintEndDateStr.isEmpty() ? DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                .parseLocalDateTime(maintEndDateStr) : null;
    }

    public String getMaintEndDateStr() {
        return maintEndDateStr;
    }

    public void setMaintEndDateStr(String maintEndDateStr) {
        this.maintEndDateStr = maintEndDateStr;
    }

    public Double getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(Double apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getMaintUrl() {
        return maintUrl;
    }

    public void setMaintUrl(String maintUrl) {
        this.maintUrl = maintUrl;
    }

    public Double getMinIOSVersion() {
        return minIOSVersion;
    }

    public void setMinIOSVersion(Double minIOSVersion) {
        this.minIOSVersion = minIOSVersion;
    }

    public Double getMinAndroidVersion() {
        return minAndroidVersion;
    }

    public void setMinAndroidVersion(Double minAndroidVersion) {
        this.minAndroidVersion = minAndroidVersion;
    }

    public Double getLatestIOSVersion() {
        return latestIOSVersion;
    }

    public void setLatestIOSVersion(Double latestIOSVersion) {
        this.latestIOSVersion = latestIOSVersion;
    }

    public Double getLatestAndroidVersion() {
        return latestAndroidVersion;
    }

    public void setLatestAndroidVersion(Double latestAndroidVersion) {
        this.latestAndroidVersion = latestAndroidVersion;
    }

}
