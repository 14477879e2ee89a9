/*
 * Tracks one current action and reports its status and result: doAction records the action, and
 * only the login action is forwarded to GameLoginToken. getState and getResult delegate there only
 * while login is current.
 */
package game.platform;

import java.util.Arrays;

public class ActionManager {
    private static String currentAction = "";
    private static String loginAction = "login";

    public static int ActionStatusUnkown =0;
    public static int ActionStatusDoing =1;
    public static int ActionStatusSucced =2;
    public static int ActionStatusFail =3;
    public static int ActionStatusTimeOut =5;
    public static int SocketCanWrite =6;
    public static int SocketSDKVersionFail =7;

    /**
     * When action is login, param[0] must be a String; a missing or non-String element throws. Any
     * other action still replaces currentAction.
     */
    public static synchronized void doAction(String action, Object[] param) {
        System.out.println(String.format("action:%s param:%s", action, Arrays.toString(param)));
        currentAction = action;
        if (action.equalsIgnoreCase(loginAction)) {
            GameLoginToken.requestToken((String) param[0]);
        }
    }

    public static synchronized int getState() {
        if (currentAction.equalsIgnoreCase(loginAction)) {
            return GameLoginToken.getState();
        }
        // Returned for any action other than login, including before any doAction call.
        return ActionStatusUnkown;
    }

    public static synchronized Object[] getResult() {
        if (currentAction.equalsIgnoreCase(loginAction)) {
            return GameLoginToken.getResult();
        }
        return null;
    }

}
