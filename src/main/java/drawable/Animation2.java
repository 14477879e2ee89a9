package drawable;

import common.Actor;
import common.UniPath;

import core.NumVector;
import core.ObjVector;

import engine.RenderState;

/**
 * An actor that plays a sub-animation of an animation resource.
 */
 
public final class Animation2 extends Actor
{
	// A list of animation frames
	public ObjVector frames;

	// A dirty flag for drawing
	public boolean needsRefresh;
	
	/**
	 * Creates a new animation event with a given name and animation index.
	 */
	public Animation2 (final String NAME, final int INDEX)
	{
		// call super constructor
		super();

		label = NAME;
		
		// A negative index is stored without setHandle, so no resource is loaded and duration is
		// not set until setHandle is called.
		if (INDEX < 0)
			handle = INDEX;
		else
			setHandle (INDEX);
	}
	
	/**
	 * Returns the timed vector of the animation resource for a slot and frame.
	 */
	public NumVector getBlock (final int SLOT, final int FRAME)
	{
		// Retrieving and returning the timed vector
		return(getAnimData().getTimedVector (SLOT, FRAME));
	}
	
	/**
	 * Returns the frame vector of the animation resource for a slot and frame.
	 */
	public NumVector fetchBlock (final int SLOT, final int FRAME)
	{
		// Retrieving and returning the frame vector
		return(getAnimData().getFrameVector (SLOT, FRAME));
	}
	
	/**
	 * Sets the index of this actor. The Animation will be stopped and its 
	 * duration determined.
	 */
	public void setHandle (final int INDEX)
	{
		// call super method
		super.setHandle (INDEX);
		
		// The next draw() call has to refresh the batch data
		needsRefresh = true;
		
		// looking up the duration and looping for this sub-animation
		final engine.Animation2 anim = engine.Animation2.load (label);
		// 100 per frame, in the same units as position (passed to draw as MSECS); e.g. 5 frames
		// give 500.
		length = anim.getFrameCount (INDEX) * 100;
		
		// A looping animation of more than one frame loses 100, e.g. 5 frames give 400. A single
		// frame keeps 100, so duration never falls to 0.
		if ((wrapping = anim.isLooping (INDEX)) && length > 100)
			length -= 100;
		
		position = 0;
	}
	
	/**
	 * Advances to the next frame of this animation. If the animation event cannot be looped
	 * and the end is reached, this method returns true.
	 */
	public boolean update()
	{
		// resetting finished and performing a timestep
		flagged = false;

		// position is never wrapped here. A looping animation keeps counting up and never reports
		// finished.
		position += Actor.getSoundLevel();
		
		// setting the timer
		totalTime = position;

		if (position >= length && wrapping == false)
			flagged = true;
		
		return(flagged);
	}
	
	/**
	 * Returns the animation resource used by this Animation object.
	 */
	public engine.Animation2 getAnimData()
	{
		// The resource is looked up by name on every call.
		return(engine.Animation2.load (label));
	}
	
	/**
	 * Returns the frame vector passed on when drawing this animation.
	 */
	public ObjVector getFrames()
	{
		return(frames);
	}
	
	/**
	 * Returns a string representation of this target object.
	 */
	public String toString()
	{
		return("Animation " + label + " : " + handle);
	}

	/**
	 * Draws this Animation.
	 */
	public void draw (final int SLOT, final int MSECS, final float X, final float Y)
	{
		// Retrieving the animation
		final engine.Animation2 anim = getAnimData();

		// The batch is rebuilt only once after each setHandle call, not on every draw.
		if (needsRefresh == true)
		{
			RenderState.drawBatchA (anim, SLOT, rules);
			
			// The batch data has been refreshed
			needsRefresh = false;
		}
		
		// Finding the frame for this animation
		final int frame = updateFrame (MSECS);
		
		// Applying the frame if one was found
		if (frame >= 0)
			anim.applyFrame(SLOT, frame);
		
		// Retrieving and resetting a path
		final UniPath mainPath = UniPath.acquire();
		mainPath.reset();
		
		// Keying the path by this actor
		mainPath.pushTag (id);
		
		// Playing the animation
		anim.play (SLOT, MSECS, X, Y, mainPath, totalTime, level, rules, frames, scriptObj, scriptName);
	}

	/**
	 * Sets the frame vector passed on when drawing this animation.
	 */
	public void setFrames (final ObjVector FRAMES)
	{
		frames = FRAMES;
	}

	/**
	 * Draws this Animation at a certain offset.
	 */
	public void draw (final float OFFX, final float OFFY, final float OFFZ)
	{
		// The pending batch is ended before translating, so earlier draws are not moved by the
		// offset. The offset is applied through the view, which is why the main draw gets 0, 0.
		RenderState.endFrameBatch();
		RenderState.translateView (OFFX, OFFY, OFFZ);
	
		// Calling the main draw() method
		draw (handle, position, 0.0f, 0.0f);
		
		RenderState.endCurrentPass();
	}
}
