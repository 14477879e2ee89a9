package com.mellerel.common.listen;

/**
 * Stand-in for the outside channel SDK's exit question callback.
 */
public interface LogoutGameListen {
	void confirm();

	void cancel();
}
