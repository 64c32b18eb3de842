package pl.brilevio.brilevio.stats;

import java.util.List;

/**
 * Body of POST /stats: the pending events with the device, the user and the current location.
 */
public class StatsPack {
    private List<StatsSingle> data;
    private String deviceId;
    private String userId;
    private float latitude;
    private float longitude;

    public List<StatsSingle> getData() {
        return data;
    }

    public void setData(List<StatsSingle> data) {
        this.data = data;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
