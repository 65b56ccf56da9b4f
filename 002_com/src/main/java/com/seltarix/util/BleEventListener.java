package com.seltarix.util;

/** Marks the classes that take BLE events. */
public interface BleEventListener {
}
