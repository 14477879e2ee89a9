/*
 * Replaces SuperHelper.api with a subclass that records the game's SDK calls for tests. Each
 * lifecycle callback appends its word to lifecycle, setData keeps every GameInfor in order, and
 * pay keeps the last order it was given. setData, activity_destroy, and pay while paid is false
 * also call the inherited methods. The other lifecycle callbacks only record.
 */
package com.mellerel.presenter;

import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.GameInforListen;
import com.mellerel.common.listen.PayListen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-only SDK: the stand-in, recording what the game hands it; pay answers paid once a test
 * sets {@link #paid}.
 */
public class RecordingApi extends SuperHelper.Api {
	public boolean paid;
	public MellerelPay lastPay;
	public final List<GameInfor> infos = new ArrayList<>();
	public final StringBuilder lifecycle = new StringBuilder();

	/**
	 * This sets the static SuperHelper.api, so the tests call it before creating the game.
	 */
	public static RecordingApi install() {
		RecordingApi api = new RecordingApi();
		SuperHelper.api = api;
		return api;
	}

	@Override
	public void activity_start() {
		lifecycle.append("start ");
	}

	@Override
	public void activity_restart() {
		lifecycle.append("restart ");
	}

	@Override
	public void activity_resume() {
		lifecycle.append("resume ");
	}

	@Override
	public void activity_pause() {
		lifecycle.append("pause ");
	}

	@Override
	public void activity_stop() {
		lifecycle.append("stop ");
	}

	@Override
	public void activity_destroy() {
		// This entry has no trailing space, unlike the others, so lifecycle ends with "destroy"
		// after teardown.
		lifecycle.append("destroy");
		super.activity_destroy();
	}

	@Override
	public void pay(MellerelPay pay, PayListen listen) {
		lastPay = pay;
		if (paid) {
			listen.pay_success("paid");
		} else {
			super.pay(pay, listen);
		}
	}

	@Override
	public void setData(GameInfor gameInfor, GameInforListen listen) {
		infos.add(gameInfor);
		super.setData(gameInfor, listen);
	}

	/** A private field of an SDK bean, read for checks. */
	public static String field(Object bean, String name) throws Exception {
		// getDeclaredField looks only at the bean's own class, not its superclasses.
		// String.valueOf turns a null field into "null".
		Field f = bean.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return String.valueOf(f.get(bean));
	}
}
