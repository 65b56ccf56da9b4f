package com.seltarix.bean;

/** Versions, build date, maker and description of the key. */
public class DeviceInfo {
    public static class Version {
        public int major, minor;
    }

    public Version hardwareVersion = new Version(), softwareVersion = new Version();
    public String buildDate, manufacturer, description;
}
