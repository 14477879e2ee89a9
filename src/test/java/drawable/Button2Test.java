package drawable;

import static org.junit.Assert.assertEquals;

import common.ScriptBridge;
import common.ScriptStack;

import engine.GsManager;
import engine.GsVM;
import engine.RenderState;
import engine.TextureSlots;

import org.junit.Before;
import org.junit.Test;

public class Button2Test {
	@Before
	public void frame() {
		GsManager.screenInfo = new int[] {0, 0, 800, 600};
		GsManager.scale = 1;
		ImageSpace.initDefaults();
		RenderState.resetAll();
		RenderState.setVm(new GsVM(new ScriptBridge(null, new ScriptStack(null, true, true)), 0, 0, 0));
		RenderState.acquireBatch();
		RenderState.switchBatch(0, 0);
		TextureSlots.resetSlots();
		Button2.releaseActive();
	}

	private static void touch(int kind, int x, int y) {
		TextureSlots.pushSlot(0, x, y, kind);
		TextureSlots.advanceSlots();
		Button2.updateTouch();
	}

	// A 100x50 button drawn at (200, 100) in screen space: press, drag within, release.
	@Test
	public void pressDragAndRelease() {
		Button2 button = new Button2(100, 50, 0);
		assertEquals(0, button.updateState(true));
		button.draw(200, 100, false);
		touch(1, 50, 50);
		assertEquals(0, button.updateState(true));
		touch(0, 50, 50);
		touch(1, 250, 120);
		assertEquals(1, button.updateState(true));
		touch(2, 280, 140);
		assertEquals(2, button.updateState(true));
		// Within the 24-unit margin while held, outside it the button lets go without a release.
		touch(2, 310, 160);
		assertEquals(2, button.updateState(true));
		touch(0, 310, 160);
		assertEquals(3, button.updateState(true));
		assertEquals(0, button.updateState(true));
		// The frame after a release clears the touch slots, so the next press comes a frame later.
		Button2.updateTouch();
		touch(1, 250, 120);
		assertEquals(1, button.updateState(true));
		touch(2, 400, 300);
		assertEquals(0, button.updateState(true));
	}
}
