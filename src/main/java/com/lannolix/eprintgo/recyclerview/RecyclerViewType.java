package com.lannolix.eprintgo.recyclerview;

/**
 * The library list a touch helper works on.
 */
public enum RecyclerViewType {
    AllItems,
    OnDeviceItems
}
