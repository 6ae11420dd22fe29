// Stand-in for android-maps-extensions' ClusteringSettings: kept by the stand-in GoogleMap, which
// draws nothing and so never clusters.
package com.androidmapsextensions;

public class ClusteringSettings {
    private boolean enabled;
    private boolean addMarkersDynamically;
    private double clusterSize;
    private ClusterOptionsProvider clusterOptionsProvider;

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
        this.clusterOptionsProvider = clusterOptionsProvider;
        return this;
    }
}
