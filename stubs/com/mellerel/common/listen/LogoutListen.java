package com.mellerel.common.listen;

/**
 * Stand-in for the outside channel SDK's LogoutListen callback.
 */
public interface LogoutListen {
	void logout_success(String msg);

	void logout_defeat(String msg);

	void defeat(String msg);
}
