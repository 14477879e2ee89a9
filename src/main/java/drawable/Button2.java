package drawable;

import core.Matrix4;
import core.NumVector;
import core.Vector3;

import engine.EngineConfig;
import engine.EngineException;
import engine.GsImage;
import engine.GsManager;
import engine.RenderState;
import engine.TextureSlots;

import math.LightSource;
import math.Ray;

import java.util.Arrays;

/**
 * This touch button class can be used in menus.
 */
 
public final class Button2
{
	//
	// Static vectors for ray tests
	//
	
	public static Vector3 cornerTL = new Vector3();
	/**
	 * These scratch objects are shared by all buttons, so hit tests must not run concurrently.
	 */
	public static Vector3 cornerBL = new Vector3();
	public static Vector3 cornerBR = new Vector3();
	public static Vector3 cornerTR = new Vector3();

	// The hit testing object
	public static Ray hitTester = new Ray();

	public static Vector3 localPoint = new Vector3();
	public static Matrix4 invMatrix = new Matrix4();
	
	// A flag for drawing the touch areas as overlay
	public static boolean touchActive;
	
	// The default gui animation name
	public static String defaultAnimName;
	public static int defaultFrame;

	// A flag for releasing touch animation slots
	public static boolean releasePending;

	// The currently pressed button. Only one button can be pressed down at one time.
	public static Button2 buttonDown;
	
	// An int array defining the x and y positions as well as the size of this button
	public int[] bounds;
	
	// The clip rectangle (x, y, width, height) for screen space hit tests
	public float[] clipRect;
	
	// Set once the button has been drawn; only drawn buttons react to input
	public boolean enabled;
	/**
	 * A button that is down ignores new touches in updateState until setDown(false).
	 */
	public boolean down;

	// The touch state of this button (0 normal, 1 pressed, 2 held, 3 released, 4 down)
	public int state;

	// An animation for this button
	public Animation2 animation;

	// Set until the first frame has been applied to the animation
	public boolean fresh;

	// The transform of the last draw() call, used for hit tests
	public Matrix4 transform = new Matrix4();
	
	// Selects the hit test in screen space instead of the ray test
	public boolean screenSpace;

	// The flip-y flag moves the hit area of the ray test onto the origin
	public boolean flipY;

	// The mapping from states to animation frames
	public int[] frameMap;
	public int currentFrame;
	
	/**
	 * Creates a new button.
	 */
	public Button2 (final int WIDTH, final int HEIGHT, final int INPUT)
	{
		// allocating the bounds array
		bounds = new int[4];
		
		// creating the default clip rect array
		clipRect = new float[4];
		
		// resetting the state
		state = 0;
		
		// marking the button as fresh
		fresh = true;
		
		// setting the button coordinates
		bounds[0] = (int) GsImage.alignOffsetX (INPUT, WIDTH);
		// bounds holds x, y, width and height, in that order.
		bounds[1] = (int) GsImage.alignOffsetY (INPUT, HEIGHT);
		
		// storing the button size
		bounds[2] = WIDTH;
		bounds[3] = HEIGHT;
		
		// Creating an animation if a default animation is set
		if (defaultAnimName != null)
		{
			// Allocating the animation
			animation = new Animation2 (defaultAnimName, -1);
			// The index -1 above skips setHandle in the constructor; this call then loads the
			// resource for index 0.
			animation.setHandle (0);
			
			// Setting the animation frames of this button
			setFrameMap (defaultFrame);
		}
		else
			// Using the default frame map
			setFrameMap (4);
	}
	
	/**
	 * Creates a new button whose area is read from the first vector of an animation.
	 */
	public Button2 (final String NAME, final int FRAMES_TYPE)
	{
		bounds = new int[4];
		clipRect = new float[4];
		state = 0;
		fresh = true;
		
		animation = new Animation2 (NAME, -1);
		animation.setHandle (0);
		
		// entries 1 to 4 hold x, y, width and height
		final NumVector area = animation.getBlock (0, 0);
		
		// The loop below reads entries 1 to 4, so at least 5 are needed; entry 0 is not used here.
		if (area.size() < 5)
			throw new EngineException ("Area is undefined " + NAME);
		
		// Entries 1 to 4 of the area vector fill bounds 0 to 3.
		for (int i = 1; i < 5; i++)
			bounds[i - 1] = area.get (i);
		
		setFrameMap (FRAMES_TYPE);
	}
	
	/**
	 * Sets the animation to be used by an instance after its creation.
	 */
	public static void setDefaultAnimation (final String NAME, final int FRAMES_TYPE)
	{
		defaultAnimName = NAME;
		defaultFrame = FRAMES_TYPE;
	}
	
	/**
	 * Releases the currently focused button.
	 */
	public static void releaseActive()
	{
		// The button has to be reset (0 event)		
		if (buttonDown != null)
			buttonDown.reset();
		
		buttonDown = null;
	}
	
	/**
	 * Returns the active button.
	 */
	public static Button2 getActive()
	{
		return(buttonDown);
	}
	
	/**
	 * Sets the map to be used for identify animation frames.
	 */
	public final void setFrameMap (final int FRAMES_TYPE)
	{
		// frameMap is indexed by state 0 to 4. Any other FRAMES_TYPE leaves frameMap unchanged,
		// which is null on a new button, and applyFrame would then fail.
		switch (FRAMES_TYPE)
		{
			case 1:
				// one frame for all 5 states
				frameMap = new int[]{0,0,0,0,0};
			break;
			case 2:
				// two frames
				frameMap = new int[]{0,1,0,0,0};
			break;
			case 3:
				// three frames
				frameMap = new int[]{0,1,0,2,0};
			break;
			case 4:
				// four frames
				frameMap = new int[]{0,1,0,2,3};
			break;
		}
	}
	
	/**
	 * Returns the animation of this button if one is set.
	 */
	public Animation2 getAnimation()
	{
		return(animation);
	}

	/**
	 * Consumes the state of this button and resets it
	 * from event to normal mode.
	 */
	public final int consumeState()
	{
		final int retState = state;

		// Only the release event 3 is one-shot; the pressed, held and down states survive being
		// read.
		if (state == 3)
			state = 0;

		return (retState);
	}
	
	/**
	 * Resets an instance of a gui button.
	 */
	public void reset()
	{
		// Resetting the button frame
		applyFrame (0);
		
		// Resetting the state
		state = 0;
		
		if (buttonDown == this)
			buttonDown = null;
	}
	
	/**
	 * Returns a string representation of this gui button.
	 */
	public String toString()
	{
		return("Button " + Arrays.toString (bounds));
	}

	/**
	 * Reads the touch overlay setting and releases the pressed button
	 * when no touch is going on.
	 */
	public static void updateTouch()
	{
		touchActive = EngineConfig.readBool ("Touch");

		// Releasing touch animation slots if needed
		if (releasePending)
		{
			TextureSlots.resetSlots();
			releasePending = false;
		}

		// Default state 0 means no touch. A button still owning the touch is released through
		// setState(0), which turns pressed or held into release event 3.
		if (TextureSlots.getDefaultState() == 0)
		{
			if (buttonDown != null)
			{
				// Generating the release event
				buttonDown.setState (0);
				buttonDown = null;

				TextureSlots.resetSlots();
			}
		}
	}

	public void setDown (final boolean DOWN)
	{
		// Applying the state change only if a button down change is occurring
		if (down == DOWN)
			return;

		down = DOWN;

		// Switching to the down state or back to normal
		setState (down ? 4 : 0);

		// Changing the down state also gives up ownership of the touch.
		if (buttonDown == this)
			buttonDown = null;
	}

	/**
	 * Updates the touch state of this button and returns the consumed state.
	 */
	public int updateState (final boolean ENABLED)
	{
		// Advancing the animation if an instance of a gui button holds one
		if ((animation == null || animation.update() || animation.length == 1) && state == 0)
			applyFrame (0);
		
		// immediately returning when this button has not been drawn
		if (enabled == false)
			return(0);
		
		// A new press is only accepted when no button owns the touch.
		if (down == false && buttonDown == null && ENABLED == true)
		{
			// Determining the button state in case of a new touch
			if (TextureSlots.getDefaultState() == 1 && hitTest (false))
			{
				setState (1);
				buttonDown = this;

				LightSource.releaseSlots();
			}

			return(consumeState());
		}
		
		// immediately returning when another button is pressed
		if (buttonDown != this)
			return(consumeState());
		
		if (ENABLED == false || state == 3)
			return(consumeState());
		
		// Determining the button state while the touch moves
		if (TextureSlots.getDefaultState() == 2)
		{
			boolean touched = state == 1 || state == 2;
			
			if (touched == false)
			{
				// The test uses the margin while the touch moves, so a pressed touch may drift 24
				// units past the edge before the button lets go.
				if (hitTest (true))
				{
					// The button is now pressed down
					state = 1;
					// state is set before setState, so setState only applies the frame.
					setState (1);
				}
			}
			else if (hitTest (true) == false)
			{
				// The button is now back up again
				state = 0;
				// state is already 0 here, so setState skips the release branch. Sliding off the
				// button gives 0, not release event 3.
				setState (0);
			}
			else
				state = 2;
		}
		
		return(consumeState());
	}
	
	/**
	 * Sets the animation of this button.
	 */
	public void setAnimation (final Animation2 ANIM)
	{
		animation = ANIM;
		animation.setHandle (0);
		animation.setPosition (0);
	}
	
	/**
	 * Tests the touch point against this button with a ray through its two triangles.
	 * The margin enlarges the area by 24 units on each side.
	 */
	public final boolean hitTestRay (final boolean WITH_MARGIN, final float X, final float Y)
	{
		hitTester.setFromViewport (RenderState.currentProjection(), transform, GsManager.getScreenInfo(), X, Y);
		
		final int marginX = WITH_MARGIN ? 24 : 0;
		final int marginY = WITH_MARGIN ? 24 : 0;
		
		// y is negated for the ray test, e.g. bounds {10,20,100,50} give TL (10,-20), BL (10,-70),
		// BR (110,-70), TR (110,-20).
		cornerTL.set (bounds[0] - marginX, -bounds[1] + marginY, 0.0F);
		cornerBL.set (bounds[0] - marginX, -(bounds[1] + bounds[3]) - marginY, 0.0F);
		cornerBR.set (bounds[0] + bounds[2] + marginX, -(bounds[1] + bounds[3]) - marginY, 0.0F);
		cornerTR.set (bounds[0] + bounds[2] + marginX, -bounds[1] + marginY, 0.0F);
		
		if (flipY)
		{
			// moving the bottom edge onto the origin
			final float offset = -(bounds[1] + bounds[3]);
			// With the example above, the offset is -70, so BL moves to y 0 and TL moves to y 50.
			cornerTL.y -= offset;
			cornerBL.y -= offset;
			cornerBR.y -= offset;
			cornerTR.y -= offset;
		}
		
		// The rectangle is tested as two triangles that share the TL-BR diagonal.
		if (hitTester.intersectsTriangle (cornerTL, cornerBL, cornerBR, null))
			return(true);
		
		return(hitTester.intersectsTriangle (cornerTL, cornerBR, cornerTR, null));
	}
	
	/**
	 * Tests whether the current touch point is within this button.
	 * The margin enlarges the area by 24 units on each side.
	 */
	public final boolean hitTest (final boolean WITH_MARGIN)
	{
		final float x = TextureSlots.getSlotX0();
		final float y = TextureSlots.getSlotY0();
		
		if (screenSpace == false)
			return(hitTestRay (WITH_MARGIN, x, y));
		
		return(hitTestPlane (WITH_MARGIN, x, y));
	}
	
	/**
	 * Tests the touch point against this button in screen space, using the inverse
	 * of the transform of the last draw() call.
	 */
	public final boolean hitTestPlane (final boolean WITH_MARGIN, final float X, final float Y)
	{
		// rejecting points outside the clip rectangle
		if (WITH_MARGIN == false && clipRect[2] > 0.0F && clipRect[3] > 0.0F)
		{
			// The clip rectangle applies only without a margin and when its width and height are
			// positive. It is filled only by draw() in screen space.
			if (X < clipRect[0] || X > clipRect[0] + clipRect[2])
				return(false);
			
			if (Y < clipRect[1] || Y > clipRect[1] + clipRect[3])
				return(false);
		}
		
		float localX;
		float localY;
		
		// Without rotation or shear, local = (X - m03) / m00, e.g. m00 = 2, m03 = 10, X = 30 gives
		// 10.
		if (transform.m01 == 0.0F && transform.m10 == 0.0F && transform.m12 == 0.0F && transform.m21 == 0.0F)
		{
			// only scaling and translation to undo
			localX = X / transform.m00 - transform.m03 / transform.m00;
			localY = Y / transform.m11 - transform.m13 / transform.m11;
		}
		else
		{
			invMatrix.fromMatrix (transform);
			invMatrix.invert();
			invMatrix.transform (localPoint.set (X, Y, 0.0F));
			localX = localPoint.x;
			localY = localPoint.y;
		}
		
		final int marginX = WITH_MARGIN ? 24 : 0;
		final int marginY = WITH_MARGIN ? 24 : 0;
		
		if (localX > bounds[0] - marginX && localX < bounds[0] + bounds[2] + marginX)
		{
			if (localY > bounds[1] - marginY && localY < bounds[1] + bounds[3] + marginY)
				return(true);
		}
		
		return(false);
	}
	
	/**
	 * Sets the state of this gui button, and therefore the current frame.
	 * Leaving a pressed or held state generates the release event instead.
	 */
	public final void setState (final int STATE)
	{
		// Leaving pressed or held for normal becomes release event 3. The touch slots are then
		// reset on the next updateTouch call.
		if (STATE == 0 && (state == 1 || state == 2))
		{
			applyFrame (3);
			state = 3;
			releasePending = true;
			return;
		}
		
		applyFrame (STATE);
		state = STATE;
	}
	
	/**
	 * Sets the animation frame mapped to a state.
	 */
	public final void applyFrame (final int STATE)
	{
		// STATE must be 0 to 4, the length of every frameMap.
		final int frame = frameMap[STATE];
		
		// currentFrame starts at 0, so applying frame 0 before any other frame does nothing.
		if (currentFrame == frame)
			return;
		
		currentFrame = frame;
		
		if (animation == null)
			return;
		
		animation.setHandle (frame);
		
		// jumping to the end of the animation when returning to normal
		if (STATE == 0 && fresh == false)
			animation.setPosition (animation.length - 1);
		
		// fresh is cleared by the first frame change, so only later returns to normal jump to the
		// end of the animation.
		fresh = false;
	}
	
	/**
	 * Draws an instance of a gui button at a given offset and stores the
	 * current transform for hit tests.
	 */
	public void draw (final float X, final float Y, final boolean FLIP_Y)
	{
		// A release event that is still unread at the next draw is dropped.
		if (state == 3)
			state = 0;
		
		final boolean translated = X != 0.0F || Y != 0.0F;
		
		if (translated)
		{
			RenderState.endFrameBatch();
			RenderState.translateView (X, Y, 0.0F);
		}
		
		// The transform is copied after the translation, so hit tests match the position where the
		// button was drawn.
		transform.fromMatrix (RenderState.currentView());
		screenSpace = RenderState.isPassActive();
		flipY = FLIP_Y;
		// Only draw() sets this, and this class never clears it.
		enabled = true;
		
		if (screenSpace)
			RenderState.setSortKeyCopy (clipRect);
		
		// Drawing the animation of this button if it holds one
		if (animation != null)
			animation.draw (animation.handle, animation.position, 0.0F, 0.0F);
		
		if (touchActive)
			drawDebugOverlay();
		
		if (translated)
			RenderState.endCurrentPass();
	}
	
	/**
	 * Draws the area of this button, colored by its size on screen.
	 */
	public final void drawDebugOverlay()
	{
		// Size class = (size * scale - 48) / 24, clamped to 0..3, using the smaller of width and
		// height. E.g. a width of 100 at scale 1 gives 2 (blue), and anything under 72 gives 0
		// (red).
		final Vector3 scale = RenderState.currentView().getScale();
		
		// size class in steps of 24 units above 48, from 0 to 3
		final int level = Math.min (Math.min (3, Math.max ((int) (bounds[2] * scale.x - 48.0F) / 24, 0)),
				Math.min (3, Math.max ((int) (bounds[3] * scale.y - 48.0F) / 24, 0)));
		
		switch (level)
		{
			case 0:
				RenderState.pushColor (255, 0, 0, 0.5F);
			break;
			case 1:
				RenderState.pushColor (0, 255, 0, 0.5F);
			break;
			case 2:
				RenderState.pushColor (0, 0, 255, 0.5F);
			break;
			default:
				RenderState.pushColor (255, 255, 255, 0.5F);
			break;
		}
		
		RenderState.drawLine (bounds[0], bounds[1], bounds[2], bounds[3], true);
		RenderState.popColor();
	}
}
