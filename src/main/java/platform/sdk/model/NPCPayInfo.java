/*
 * Holds the details of one payment request: app, server, role, product, price, count, order id and
 * pass-through strings. A positional argument array fills it through setPayInfo, and getters read
 * the values back. Index 19 of that array, when present, is written to the shared
 * Platform._this.payUrl instead of to this object.
 */
package platform.sdk.model;

import platform.Platform;

public class NPCPayInfo {
    private String payToken;
    private String order_id;
    private String productid;
    private int    price;
    private int    count;

    private String model;
    private String server_id;
    private String server_name;
    private String appid;
    private String version;
    private String account_name;
    private String role_id;
    private String role_name;
    private String des;
    private String agent;
    private String channel;
    private String role_level;
    private String extra;

    /**
     * Sets most string fields to "" so that getters return an empty string before setPayInfo runs.
     * payToken, server_name, account_name and role_level are not set here and stay null; price and
     * count start at 0.
     */
    public NPCPayInfo(){
        order_id      = "";
        productid     = "";
        server_id     = "";
        role_name     = "";
        role_id       = "";
        this.appid    = "";
        this.version  = "";
        this.model    = "";
        this.des      = "";
        this.agent    = "";
        this.channel  = "";
        this.extra    = "";
    }

    public String getpayToken(){
        return payToken;
    }

    public String getOrderId(){
        return order_id;
    }

    public int getPrice(){
        return price;
    }

    public String getProductid(){
        return productid;
    }

    public String getModel(){
        return model;
    }

    public String getServerID(){
        return server_id;
    }

    public String getRoleId(){
        return role_id;
    }

    public void setRoleName(String role_name) {
        this.role_name = role_name;
    }

    public String getRoleName() {
        return role_name;
    }

    public String getAccountName() {
        return account_name;
    }

    public String getServerName(){
        return server_name;
    }

    public String getAppid(){
        return appid;
    }

    public String getVersion(){
        return version;
    }

    public String getDes(){
        return des;
    }

    public String getAgent(){
        return agent;
    }

    public String getChannel(){
        return channel;
    }

    public String getExtra(){
        return extra;
    }

    /**
     * Returns true only when every assignment succeeds. Fields are read by fixed position, and
     * indices 10, 12, 14, 17 and 18 are skipped.
     */
    public boolean setPayInfo(Object arg[]){
        try {
            // At least 17 elements are needed because the highest required index is 16. A shorter
            // array changes nothing and returns false.
            if (arg.length < 17) {
                return false;
            }
            // String.valueOf turns a null element into the text "null" instead of failing.
            appid    = String.valueOf(arg[0]);
            version  = String.valueOf(arg[1]);
            model    = String.valueOf(arg[2]);
            server_id     = String.valueOf(arg[3]);
            role_id       = String.valueOf(arg[4]);
            role_name     = String.valueOf(arg[5]);
            des      = String.valueOf(arg[6]);
            productid     = String.valueOf(arg[7]);
            agent    = String.valueOf(arg[8]);
            channel  = String.valueOf(arg[9]);
            // price comes from index 11 and count from index 13. For example, "600" parses to 600,
            // but "6.00" or a null element throws NumberFormatException, which the catch turns
            // into false.
            price    = Integer.parseInt(String.valueOf(arg[11]));
            count    = Integer.parseInt(String.valueOf(arg[13]));
            order_id = String.valueOf(arg[15]);
            extra    = String.valueOf(arg[16]);
            // Only arrays of 20 or more elements carry a pay URL. It replaces the value held
            // globally on Platform._this, not a field of this object.
            if(arg.length >= 20){
                Platform._this.payUrl = String.valueOf(arg[19]);
            }
        }catch (Exception e) {
            // The fields assigned before the failing parse keep their new values, so the object
            // can be partly updated when false is returned.
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
