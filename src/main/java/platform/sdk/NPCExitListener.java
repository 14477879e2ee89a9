/*
 * Callback with two outcomes for an exit request: one carrying an int code, one with no arguments.
 */
package platform.sdk;

public interface NPCExitListener {

    public void onHas3rdExiterProvide(int code);
    public void onNo3rdExiterProvide();
}
