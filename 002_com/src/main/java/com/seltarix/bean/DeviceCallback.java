package com.seltarix.bean;

/** Marks the classes that talk to a key device. */
public interface DeviceCallback {
}
