/*
 * Keeps role report fields as strings; only role_type can be read back through a getter.
 */
package com.mellerel.common.bean;

/**
 * Stand-in for the outside channel SDK's role report (server, role and its state).
 */
public class GameInfor {
	private String service_name, service_id, role_type, role_id, role_name, role_level, describe,
			power_value, money, experience, vip, partyName, role_time;

	public void setService_name(String v) { service_name = v; }
	public void setService_id(String v) { service_id = v; }
	public void setRole_type(String v) { role_type = v; }
	public String getRole_type() { return role_type; }
	public void setRole_id(String v) { role_id = v; }
	public void setRole_name(String v) { role_name = v; }
	public void setRole_level(String v) { role_level = v; }
	public void setDescribe(String v) { describe = v; }
	public void setPower_value(String v) { power_value = v; }
	public void setMoney(String v) { money = v; }
	public void setExperience(String v) { experience = v; }
	public void setVip(String v) { vip = v; }
	public void setPartyName(String v) { partyName = v; }
	public void setRole_time(String v) { role_time = v; }
}
