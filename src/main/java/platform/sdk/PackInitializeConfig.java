/*
 * Collects named global variables, each with a type and a value, and flattens them into a string
 * array. The array starts with an "InitializeConfig" marker, followed by name, type, value
 * triples. addArgsFromArray reads the same layout back and skips the marker, so toArray output can
 * be fed into another instance. Each setter records one fixed name and type, and a later entry
 * with the same name replaces the earlier one.
 */
package platform.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackInitializeConfig {
    /**
     * Maps each name to a two-element array of type, then value. It is a HashMap, so toArray order
     * doesn't follow insertion order.
     */
    Map<String, String[]> globals = new HashMap<String, String[]>();

    public void addGlobalVar(String Name,String Type,String Value)
    {
        globals.put(Name,new String[]{Type,Value});
    }

    //数组按 名称,类型,值 三个一组读取
    public PackInitializeConfig addArgsFromArray(String[] as)
    {
        if (as == null || as.length == 0)
        {
            return this;
        }

        List<String> tmp = new ArrayList<String>();
        for (String s : as)
        {
            // Every "InitializeConfig" token is dropped wherever it appears, and a null element
            // throws NullPointerException here.
            if(s.equals("InitializeConfig"))continue;
            tmp.add(s.trim());
        }


        // Checked after the markers are dropped. For example ["InitializeConfig", "Agent",
        // "Number"] leaves two tokens and throws, and the message reports the raw length 3.
        if(tmp.size()%3!=0)
        {
            throw new IllegalArgumentException("the length of array should be 3x but the act length is :: "+as.length);
        }

        int i =0;
        while (i<tmp.size())
        {
            String Name = tmp.get(i);
            String Type = tmp.get(i+1);
            String Value = tmp.get(i+2);
            addGlobalVar(Name,Type,Value);
            i +=3;
        }
        return this;
    }

    public PackInitializeConfig setAgent(String agent)
    {
        // Stored with type Number and the string unchanged; no numeric check is made.
        addGlobalVar("Agent", "Number", agent);
        return this;
    }

    public PackInitializeConfig setChannel(String channel)
    {
        addGlobalVar("Channel", "Number", channel);
        return this;
    }

    public PackInitializeConfig setExtractPlugin()
    {
        addGlobalVar("HasPluginInSdk", "Boolean", "true");
        return this;
    }


    /**
     * Boolean flags are stored as the text "true" or "false".
     */
    public void AppWillCheckExit(boolean b){
        addGlobalVar("AppWillCheckExit", "Boolean", "" + b);
    }
    public void AppNeedPayOrder(boolean b){
        addGlobalVar("AppNeedPayOrder", "Boolean", "" + b);
    }
    public void AppOutLine(boolean b)
    {
        addGlobalVar("Outline", "Boolean", "" + b);
    }
    public void HadLoginCacel(boolean b){
        addGlobalVar("HadLoginCacel", "Boolean", "" + b);
    }
    public void AppNPCLogin(boolean b){
        addGlobalVar("NPC_SDK", "Boolean", "" + b);
    }

    public String[] toArray()
    {
        List<String> ret = new ArrayList<String>();
        // The marker goes first so addArgsFromArray can skip it. For example, after only
        // setAgent("5") this returns ["InitializeConfig", "Agent", "Number", "5"].
        ret.add("InitializeConfig");
        for (Map.Entry<String, String[]> e : globals.entrySet()) {
            String key = e.getKey();
            String type = e.getValue()[0];
            String value = e.getValue()[1];
            ret.add(key);
            ret.add(type);
            ret.add(value);
        }
        return ret.toArray(new String[]{});
    }
}
