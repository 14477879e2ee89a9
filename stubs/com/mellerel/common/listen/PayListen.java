package com.mellerel.common.listen;

/**
 * Stand-in for the outside channel SDK's PayListen callback.
 */
public interface PayListen {
	void pay_success(String msg);

	void pay_defeat(String msg);

	void defeat(String msg);
}
