/*
 * Bridges the Android host, the script engine and the platform module. createEngineAdapter seeds
 * engine config and builds the GsManager that serves as renderer, and initMoudle creates the
 * Platform. Actions are queued by putAction and drained in order by updateGame, which hands each
 * to handleAction to write config values, reset state or run the OS check. Script calls enter
 * through invokeCallback, which either answers directly or forwards to the platform. Activity
 * lifecycle events are passed to the platform as named actions for as long as it is non-null.
 */
package com.zenravio.engine10;

import adapter.AdaApplicationImp;
import adapter.AdaEnvironment;
import adapter.Renderer;

import android.content.Intent;

import common.Extend;
import common.ScriptObj;

import core.ObjQueue;
import core.ObjVector;

import engine.EngineConfig;
import engine.GsManager;

import java.util.Arrays;

import platform.Actionable;
import platform.Platform;

/**
 * 应用初始化配置
 */
public class Application extends AdaApplicationImp implements Actionable {
    /**
     * FIFO of pending action arrays, filled by putAction and emptied by updateGame, both locking
     * this same object; onDestroy clears it and sets it to null.
     */
    public ObjQueue actionQueue = new ObjQueue();
    /**
     * Null until initMoudle runs and again after onDestroy, so each lifecycle forward checks it
     * first.
     */
    public Platform platform;
    /**
     * Refreshed from the "NeedKeyEvent" config key on every updateGame and reported by
     * canHandleBack.
     */
    public boolean needKeyEvent = false;
    public GsManager gsManager;
    @Override
    public Renderer createEngineAdapter(AdaEnvironment cfg) {
        // Fixed defaults are written before the manager is built; an InitializeConfig action
        // naming the same key later overwrites them.
        EngineConfig.setInt("OS", 1);
        EngineConfig.setInt("Resolution", 1);
        EngineConfig.setInt("Quality", 1);
        Extend extend;
        try {
            // The game-specific extension is loaded by class name at runtime; if it is missing or
            // cannot be instantiated, the error is printed and GsManager receives null.
            extend = (Extend) Class.forName("game.GameExtend").newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            extend = null;
        }
        // Kept in a field so later RestartGame and ExitGame actions can reach the same object that
        // is returned as the renderer.
        gsManager = new GsManager(this, cfg, extend);
        return gsManager;
    }
    //处理调用接口 doAction
    public void handleAction(Object[] action) {
        System.out.println("doAction " + Arrays.toString(action));
        // Element 0 names the action and the remaining elements are its arguments; flags other
        // than the three handled here are ignored.
        String flag = (String) action[0];
        if (flag.equals("InitializeConfig")) {
            // entries come in triples: key, type, value
            for (int i = 1; i < action.length; i += 3) {
                String k = (String) action[i];
                String t = (String) action[i + 1];
                String v = (String) action[i + 2];
                // Unknown type strings are skipped, and a "Number" value that is not an integer
                // such as "1.5" makes parseInt throw. Example:
                // {"InitializeConfig","NeedKeyEvent","Boolean","true"} sets that flag, and the
                // next updateGame copies it into needKeyEvent.
                if (t.equals("Boolean")) {
                    EngineConfig.setBool(k, Boolean.parseBoolean(v));
                } else if (t.equals("Number")) {
                    EngineConfig.setInt(k, Integer.parseInt(v));
                } else if (t.equals("String")) {
                    EngineConfig.setString(k, v);
                }
            }
            return;
        }
        if (flag.equals("RestartGame")) {
            gsManager.resetState();
            return;
        }
        if (flag.equals("ExitGame")) {
            gsManager.checkOs();
            return;
        }
    }
    @Override
    public void putAction(Object[] action) {
        synchronized(actionQueue) {
            actionQueue.appendLast(action);
        }
    }
    @Override
    public void updateGame() {
        needKeyEvent = EngineConfig.readBool("NeedKeyEvent");
        // handleAction runs while the lock is held, so a concurrent putAction waits until the
        // whole queue has been drained.
        synchronized(actionQueue) {
            while (actionQueue.size() > 0) {
                handleAction((Object[]) actionQueue.removeFirst());
            }
        }
    }
    // 引擎接口
    @Override
    public boolean invokeCallback(String func, Object params, Object result) {
        // The caller passes the argument array and a result object that is filled in place; true
        // means the name was handled.
        ScriptObj[] args = (ScriptObj[]) params;
        ScriptObj ret = (ScriptObj) result;
        // dispatch on the hash of the function name only
        switch (func.hashCode()) {
            case -1626702538 :
                ret.setNum(platform.getState());
                return true;
            case -1257113030 :
                ret.setNum(1);
                return true;
            case -542156326 :
                ret.set(wrapStrings(platform.getResult()));
                return true;
            case -65120089 :
                // args[0] carries the action name and args[1] must be an array to give arguments;
                // any other type is forwarded as null.
                Object[] action = toStringArray(args[1]);
                platform.doAction(args[0].getStr(), action);
                return true;
            case 44414001 :
                ret.setNum(1);
                return true;
        }
        // Names that match no case return false.
        return false;
    }
    @Override
    public boolean isReady(){
        return false;
    }

    /**
     * Every element must be a String because of the cast; for example {"a","b"} becomes an array
     * object holding two string objects.
     */
    public final ScriptObj wrapStrings(Object[] o) {
        ObjVector objVector = new ObjVector();
        for (Object o2 : o) {
            objVector.append(new ScriptObj((String) o2));
        }
        return new ScriptObj(objVector);
    }

    public final Object[] toStringArray(ScriptObj arr) {
        // only array objects (type 5) are converted
        if (arr.type() != 5) {
            return null;
        }
        ObjVector ary = arr.getAry();
        Object[] rs = new Object[ary.size()];
        // Each element is converted with toString, so non-string items arrive in their string
        // form.
        for (int i = 0; i < ary.size(); i++) {
            rs[i] = ((ScriptObj) ary.get(i)).toString();
        }
        return rs;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code, result code and the Intent are forwarded together as one boxed argument
        // array.
        if (platform != null) platform.doAction("Result", new Object[]{request, result, data});
    }

    @Override
    public void onDestroy() {
        // The platform is dropped before super.onDestroy so that later lifecycle callbacks skip
        // forwarding; the queue and engine only after it has stopped the update thread that uses
        // them.
        if(platform != null) {
            platform.doAction("Destroy", null);
            platform = null;
        }
        super.onDestroy();
        if(actionQueue != null) {
            actionQueue.clear();
            actionQueue = null;
        }
        gsManager = null;
        Runtime.getRuntime().gc();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(platform != null) platform.doAction("Intent", new Object[]{intent});
    }

    @Override
    public void onPause() {
        super.onPause();
        if(platform != null) platform.doAction("Pause", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(platform != null) platform.doAction("Resume", null);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(platform != null) platform.doAction("Start", null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if(platform != null) platform.doAction("Restart", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(platform != null) platform.doAction("Stop", null);
    }

    @Override
    public boolean canHandleBack() {
        // Back-key handling follows the NeedKeyEvent value read at the last update.
        return needKeyEvent;
    }

    @Override
    public void showExitDialog() {
        // When AppWillCheckExit is set, the platform decides how to exit; otherwise the default
        // exit dialog is shown.
        if (EngineConfig.readBool("AppWillCheckExit")) {
            platform.doAction("Exit", null);
        } else {
            super.showExitDialog();
        }
    }

    @Override
    public void initConfig() {
        EngineConfig.setInt("Agent", 500);
        EngineConfig.setInt("Channel", 1);
    }

    @Override
    public void initMoudle() {
        // This application is passed for both constructor arguments.
        platform = new Platform(this, this);
    }

    @Override
    public void handleException(Exception e) {
        // Exceptions are only printed to standard error and are not rethrown.
        e.printStackTrace(System.err);
    }


}
