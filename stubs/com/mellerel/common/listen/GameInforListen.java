package com.mellerel.common.listen;

/**
 * Stand-in for the outside channel SDK's GameInforListen callback.
 */
public interface GameInforListen {
	void game_info_success(String msg);

	void defeat(String msg);

	void game_info_defeat(String msg);
}
