/*
 * Plain holder for one car: its server ids, service and online flags, speed, last Position and
 * owner details. Each field has a getter and setter and there is no logic.
 */
package com.norrerix.yd.bean;

/**
 * 车辆：服务器给出的编号与状态，以及最后位置和车主信息
 */
public class Car {
    /**
     * A numeric id, while carNO and machineNO are kept as strings.
     */
    private int carID;
    private String carNO;
    private String machineNO;
    private boolean serviceStatus; // true: 已停机
    private boolean online;
    /**
     * A bare int. Unlike Position.speed, nothing here marks its unit.
     */
    private int speed;
    /**
     * Null until setPos is called, so readers of getPos must allow for that.
     */
    private Position pos;
    private String driver;
    private String driverTel;
    /**
     * joinTime and overServiceTime are kept as the strings received. Nothing here parses or
     * compares them.
     */
    private String joinTime;
    private String overServiceTime;

    public int getCarID() { return carID; }
    public void setCarID(int carID) { this.carID = carID; }
    public String getCarNO() { return carNO; }
    public void setCarNO(String carNO) { this.carNO = carNO; }
    public String getMachineNO() { return machineNO; }
    public void setMachineNO(String machineNO) { this.machineNO = machineNO; }
    /**
     * Boolean fields use is-prefixed getters, following JavaBean naming.
     */
    public boolean isServiceStatus() { return serviceStatus; }
    public void setServiceStatus(boolean serviceStatus) { this.serviceStatus = serviceStatus; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }
    public Position getPos() { return pos; }
    public void setPos(Position pos) { this.pos = pos; }
    public String getDriver() { return driver; }
    public void setDriver(String driver) { this.driver = driver; }
    public String getDriverTel() { return driverTel; }
    public void setDriverTel(String driverTel) { this.driverTel = driverTel; }
    public String getJoinTime() { return joinTime; }
    public void setJoinTime(String joinTime) { this.joinTime = joinTime; }
    public String getOverServiceTime() { return overServiceTime; }
    public void setOverServiceTime(String overServiceTime) { this.overServiceTime = overServiceTime; }
}
