/*
 * Holds one car's online flag and speed, keyed by carId, with JavaBean getters and setters.
 */
package com.norrerix.yd.bean;

/**
 * 车辆在线状态，由 Jackson 从服务器的 JSON 读出
 */
public class Online {
    /**
     * Spelled carId, unlike Car.carID, so the JSON key differs.
     */
    private int carId;
    private boolean online;
    private int speed;

    public int getCarId() { return carId; }
    public void setCarId(int carId) { this.carId = carId; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }
}
