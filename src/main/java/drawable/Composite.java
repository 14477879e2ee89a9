package drawable;

import common.Actor;
import common.UniPath;

import core.NumVector;

import engine.RenderState;

import math.LightSource;

/**
 * An actor that plays a sub-animation of a composite resource.
 */
 
public final class Composite extends Actor
{
	// A dirty flag for drawing
	public boolean dirty;
	
	// A flag enabling the batch refresh in draw()
	public boolean cacheable;
	
	/**
	 * Creates a new animation event with a given name and animation index.
	 */
	public Composite (final String NAME, final int INDEX, final boolean CACHEABLE)
	{
		// call super constructor
		super();

		label = NAME;
		// When CACHEABLE is false, draw never refreshes the batch and dirty stays true.
		cacheable = CACHEABLE;
		
		// A negative index skips setHandle, so no resource is loaded and duration stays unset.
		if (INDEX < 0)
			handle = INDEX;
		else
			setHandle (INDEX);
	}
	
	/**
	 * Returns the scale vector of the composite resource for a slot and frame.
	 */
	public NumVector getBlock (final int SLOT, final int FRAME)
	{
		// Retrieving and returning the final scalers
		return(getComposite().sampleScales (SLOT, FRAME));
	}
	
	/**
	 * Returns the second vector of the composite resource for a slot and frame.
	 */
	public NumVector fetchBlock (final int SLOT, final int FRAME)
	{
		// Retrieving and returning the vector
		return(getComposite().sampleVectors (SLOT, FRAME));
	}
	
	/**
	 * Sets the index of this composite. The Composite will be stopped and its 
	 * duration determined.
	 */
	public void setHandle (final int INDEX)
	{
		// call super method
		super.setHandle (INDEX);
		
		// The next draw() call has to refresh the batch data
		dirty = true;
		
		// looking up the duration and looping for this sub-animation
		final engine.Composite composite = engine.Composite.load (label);
		
		// Setting the animation duration
		length = composite.getDuration (INDEX) * 100;
		
		// Same rule as Animation2: a looping composite longer than one frame loses 100, e.g. a
		// duration of 5 gives 500 - 100 = 400.
		if ((wrapping = composite.isLooping (INDEX)) && length > 100)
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
		// position is never wrapped. A looping composite keeps counting and never reports finished.
		position += Actor.getSoundLevel();
		
		// setting the timer
		totalTime = position;
		
		if (position >= length && wrapping == false)
			flagged = true;
		
		return(flagged);
	}
	
	/**
	 * Returns the animation resource used by this Composite object.
	 */
	public engine.Composite getComposite()
	{
		return(engine.Composite.load (label));
	}
	
	/**
	 * Returns a string representation of this target object.
	 */
	public String toString()
	{
		return("Composite " + label + " : " + handle);
	}

	/**
	 * Draws a given Composite object.
	 */
	public void draw (final int SLOT, final int MSECS, final float X, final float Y, final float Z)
	{
		// Retrieving the composite
		final engine.Composite composite = getComposite();
		
		// The batch is refreshed only for cacheable composites, and only once after each setHandle
		// call.
		if (cacheable && dirty)
		{
			// Refreshing the batch data
			RenderState.drawBatchB (composite, SLOT, rules);
			dirty = false;
		}
		
		// Finding the frame for this animation
		final int frame = updateFrame (MSECS);
		
		// Applying the frame if one was found
		if (frame >= 0)
			composite.applyBones (SLOT, frame);
		
		// The light is active only around render(). If render throws, clearActive below is not
		// reached.
		if (this.lightSource != null)
			LightSource.setActive (this.lightSource, sourceObj, composite);
		
		// Retrieving and resetting a path
		final UniPath mainPath = UniPath.acquire();
		mainPath.reset();
		
		// Keying the path by this actor
		mainPath.pushTag (id);
		
		// Drawing the stuff using the saved parameters
		composite.render (SLOT, MSECS, X, Y, Z, mainPath, totalTime, level, rules, scriptObj, scriptName);
		
		// The light is cleared so that it does not carry over into later draws.
		if (this.lightSource != null)
			LightSource.clearActive();
	}

	/**
	 * Draws this Composite with a certain offset.
	 */
	public void draw (final float OFFX, final float OFFY, final float OFFZ)
	{
		// Switching depth locking off while drawing unless it is kept
		if (active == false)
			RenderState.setBillboardAxis (false);
	
		// Calling the main draw() method
		draw (handle, position, OFFX, OFFY, OFFZ);
		
		// restoring depth-locking
		if (active == false)
			RenderState.setBillboardAxis (true);
	}
}
