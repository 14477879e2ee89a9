/*
 * Payment order fields set through setters only, with no getters and no value checks.
 */
package com.mellerel.common.bean;

/**
 * Stand-in for the outside channel SDK's payment order.
 */
public class MellerelPay {
	private int count, money;
	private String game_order_sn, good_id, good_name, pay_time, remark, role_id, role_name,
			service_name, service_id, role_level;

	public void setCount(int v) { count = v; }
	public void setMoney(int v) { money = v; }
	public void setGame_order_sn(String v) { game_order_sn = v; }
	public void setGood_id(String v) { good_id = v; }
	public void setGood_name(String v) { good_name = v; }
	public void setPay_time(String v) { pay_time = v; }
	public void setRemark(String v) { remark = v; }
	public void setRole_id(String v) { role_id = v; }
	public void setRole_name(String v) { role_name = v; }
	public void setService_name(String v) { service_name = v; }
	public void setService_id(String v) { service_id = v; }
	public void setRole_level(String v) { role_level = v; }
}
