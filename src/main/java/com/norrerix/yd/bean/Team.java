/*
 * Holds one team: its id, its parent's id, a name and its cars. Parents are linked only by id.
 * cars stays null until setCars is called.
 */
package com.norrerix.yd.bean;

import java.util.List;

/**
 * 车组：父车组编号为 0 的是最上层车组
 */
public class Team {
    private int teamID;
    private int parentTeamID;
    private String teamName;
    private List<Car> cars;

    public int getTeamID() { return teamID; }
    public void setTeamID(int teamID) { this.teamID = teamID; }
    public int getParentTeamID() { return parentTeamID; }
    public void setParentTeamID(int parentTeamID) { this.parentTeamID = parentTeamID; }
    public String getTeamName() { return teamName; }
    public void setTeamName(String teamName) { this.teamName = teamName; }
    public List<Car> getCars() { return cars; }
    public void setCars(List<Car> cars) { this.cars = cars; }
}
