/*
 * Holds one position fix: map and raw coordinates, GPS time, status code, pointed index, stop
 * time, heading and speed. Each field has a getter and setter and there is no logic.
 */
package com.norrerix.yd.bean;

/**
 * 一个定位点，由 Jackson 从服务器的 JSON 读出。lat/lng 是可直接上图的坐标，la/lo 是终端上报的原始纬度/经度。
 */
public class Position {
    private int carId;
    /**
     * Degrees as doubles. The tests scale lat and lng by 1e6 into int GeoPoint values to find the
     * car on the map.
     */
    private double lat;
    private double lng;
    private double la;
    /**
     * The tests pass lo before la when looking up an address from the raw coordinates.
     */
    private double lo;
    /**
     * Kept as the received string and not parsed here.
     */
    private String gpstime;
    private String scode; // 状态码，如 "0:1:4"，冒号后的每一段是 Constant.CAR_STATUS 的下标
    private int pointed; // Constant.POINTED 的下标
    private long stopTime; // 已停留的秒数，0 表示在行驶
    private int direction; // 方向角，正北为 0，顺时针
    /**
     * The same unit as Online.speed is not implied; only this field is marked km/h.
     */
    private int speed; // km/h

    public int getCarId() { return carId; }
    public void setCarId(int carId) { this.carId = carId; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public double getLa() { return la; }
    public void setLa(double la) { this.la = la; }
    public double getLo() { return lo; }
    public void setLo(double lo) { this.lo = lo; }
    public String getGpstime() { return gpstime; }
    public void setGpstime(String gpstime) { this.gpstime = gpstime; }
    public String getScode() { return scode; }
    public void setScode(String scode) { this.scode = scode; }
    public int getPointed() { return pointed; }
    public void setPointed(int pointed) { this.pointed = pointed; }
    public long getStopTime() { return stopTime; }
    public void setStopTime(long stopTime) { this.stopTime = stopTime; }
    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }
}
