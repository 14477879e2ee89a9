package com.mellerel.common.listen;

/**
 * Stand-in for the outside channel SDK's LoginListen callback.
 */
public interface LoginListen {
	void login_success(String msg);

	void login_defeat(String msg);

	void defeat(String msg);
}
