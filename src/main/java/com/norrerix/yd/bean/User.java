/*
 * Holds the logged-in account: name, password, type and its team list, with plain getters and
 * setters.
 */
package com.norrerix.yd.bean;

import java.util.List;

/**
 * 登录用户：type 3 为个人用户，2 为车队用户
 */
public class User {
    private String name;
    private String psw;
    /**
     * Only 3 and 2 have a meaning in the class comment. Nothing here checks the value.
     */
    private int type;
    private List<Team> teamList;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPsw() { return psw; }
    public void setPsw(String psw) { this.psw = psw; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public List<Team> getTeamList() { return teamList; }
    public void setTeamList(List<Team> teamList) { this.teamList = teamList; }
}
