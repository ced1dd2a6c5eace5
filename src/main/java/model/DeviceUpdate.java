package model;

import java.util.List;

/**
 * What the server answers to a device registration: the new device id, the server time as an API
 * date (yyyyMMddHHmmss, UTC) and the device's categories, or null when the answer carried none.
 */
public class DeviceUpdate {
    public String deviceId;
    public String serverTimestamp;
    public List categories;
}
