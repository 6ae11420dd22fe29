/*
 * Holds one store as text, both from the reply through Gson and from the local table through the
 * setters. Gson sets the fields by reflection, so the setters serve only the table rebuild.
 * Coordinates stay as text until getLatitude or getLongitude parses them. getServices turns the
 * service slots into a list of numeric service ids.
 */
package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One store of the store list, also rebuilt from the local store table. Every value is text, as in
 * that table; a service field holds its code "SA0n" when the store offers service n.
 */
public class StoreInfo {

    @SerializedName("StoreID")
    private String id;

    @SerializedName("Description")
    private String description;

    @SerializedName("Area")
    private String area;

    @SerializedName("District")
    private String district;

    @SerializedName("Address")
    private String address;

    @SerializedName("WorkingHour")
    private String workingHours;

    @SerializedName("Service1")
    private String service1;

    @SerializedName("Service2")
    private String service2;

    @SerializedName("Service3")
    private String service3;

    @SerializedName("Service4")
    private String service4;

    @SerializedName("Service5")
    private String service5;

    @SerializedName("Service6")
    private String service6;

    @SerializedName("Service7")
    private String service7;

    @SerializedName("Service8")
    private String service8;

    @SerializedName("Service9")
    private String service9;

    @SerializedName("Service10")
    private String service10;

    /**
     * Kept as text like the table column; a non-numeric value fails only when getLatitude is
     * called.
     */
    @SerializedName("Latitude")
    private String latitudeStr;

    @SerializedName("Longitude")
    private String longitudeStr;

    public String getId() {
        return id;
    }

    /**
     * Setters let the local table fill a store field by field, with no JSON involved.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(String workingHours) {
        this.workingHours = workingHours;
    }

    public String getService1() {
        return service1;
    }

    public void setService1(String service1) {
        this.service1 = service1;
    }

    public String getService2() {
        return service2;
    }

    public void setService2(String service2) {
        this.service2 = service2;
    }

    public String getService3() {
        return service3;
    }

    public void setService3(String service3) {
        this.service3 = service3;
    }

    public String getService4() {
        return service4;
    }

    public void setService4(String service4) {
        this.service4 = service4;
    }

    public String getService5() {
        return service5;
    }

    public void setService5(String service5) {
        this.service5 = service5;
    }

    public String getService6() {
        return service6;
    }

    public void setService6(String service6) {
        this.service6 = service6;
    }

    public String getService7() {
        return service7;
    }

    public void setService7(String service7) {
        this.service7 = service7;
    }

    public String getService8() {
        return service8;
    }

    public void setService8(String service8) {
        this.service8 = service8;
    }

    public String getService9() {
        return service9;
    }

    public void setService9(String service9) {
        this.service9 = service9;
    }

    public String getService10() {
        return service10;
    }

    public void setService10(String service10) {
        this.service10 = service10;
    }

    public String getLatitudeStr() {
        return latitudeStr;
    }

    public void setLatitudeStr(String latitudeStr) {
        this.latitudeStr = latitudeStr;
    }

    public String getLongitudeStr() {
        return longitudeStr;
    }

    public void setLongitudeStr(String longitudeStr) {
        this.longitudeStr = longitudeStr;
    }

    /**
     * Parses the text; a missing or malformed value throws.
     */
    public float getLatitude() {
        // "22.3" gives 22.3f. A null value throws NullPointerException and a non-numeric one
        // throws NumberFormatException. A float keeps about seven significant digits, so long
        // coordinates are rounded.
        return Float.parseFloat(latitudeStr);
    }

    public float getLongitude() {
        // Same parsing and exceptions as getLatitude.
        return Float.parseFloat(longitudeStr);
    }

    /**
     * The 1-based ids of the services offered, one per drawable in Constants.RES_IMG_SERVICES:
     * service n counts when its field holds "SA0n", the code DatabaseHelper.findStores looks for.
     */
    public List<Integer> getServices() {
        // The position in this array fixes the id: element i - 1 is checked against service code
        // i.
        String[] fields = {service1, service2, service3, service4, service5, service6, service7, service8};
        List<Integer> services = new ArrayList<Integer>();
        for (int i = 1; i <= fields.length; i++) {
            // For i = 3 the format gives "SA03". service3 holding "SA03" adds 3, while service3
            // holding "SA05" adds nothing, because each slot is matched only against its own code.
            // contains also accepts longer text that includes the code.
            if (fields[i - 1] != null && fields[i - 1].contains(String.format("SA%02d", i))) {
                // Each i is visited once and in rising order, so the ids come out ascending with
                // no duplicates.
                services.add(i);
            }
        }
        return services;
    }
}
