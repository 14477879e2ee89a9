package platform.sdk.model;

public class NPCRoleInfo {
    private String uid;
    private String role_id;
    private int    role_level;
    private String role_name;
    private String server_id;
    private String server_name;
    private String role_club;
    private String role_balance;
    private String acc_name;
    private int    role_vip;
    private String role_creatRoleTime;
    private String zhanli; //战力

    public String getRoleClub(){
        return role_club;
    }

    public String getAccName(){
        return acc_name;
    }

    public int getRoleVip(){
        return role_vip;
    }

    public String getBalance(){
        return role_balance;
    }

    public String getCreatRoleTime(){
        return role_creatRoleTime;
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

    public int getRoleLevel() {
        return role_level;
    }

    public String getServerName(){
        return server_name;
    }

    public String getZhanli(){
        return zhanli;
    }

    /**
     * Arrays shorter than 12 are ignored. A parse failure is only printed, so fields assigned
     * before it keep their new values and the rest keep their old ones.
     */
    public void setSubmitRoleInfo(Object arg[]){
        if (arg.length < 12) {
            return;
        }
        try {
            role_id    = String.valueOf(arg[0]);
            role_name  = String.valueOf(arg[1]);
            // Level, and VIP from arg[9], must be decimal integer text.
            role_level = Integer.parseInt(""+arg[2]);
            server_id  = String.valueOf(arg[3]);
            server_name= String.valueOf(arg[4]);
            role_club  = String.valueOf(arg[5]);
            //arg[6] 不要
            role_balance= String.valueOf(arg[7]);
            acc_name = String.valueOf(arg[8]);
            role_vip   = Integer.parseInt(""+arg[9]);
            role_creatRoleTime = String.valueOf(arg[10]);
            zhanli = String.valueOf(arg[11]);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no catch here: non-numeric text throws NumberFormatException to the caller. An
     * empty array leaves the level unchanged.
     */
    public void setLevelUp(Object arg[]){
        if (arg.length < 1) {
            return;
        }
        role_level = Integer.parseInt(String.valueOf(arg[0]));
    }

    /**
     * Fills uid, role id, role name and server id from the first four elements, in that order.
     * Arrays shorter than 4 are ignored.
     */
    public void setCreatRole(Object arg[]){
        if (arg.length < 4) {
            return;
        }
        uid       = String.valueOf(arg[0]);
        role_id   = String.valueOf(arg[1]);
        role_name = String.valueOf(arg[2]);
        server_id = String.valueOf(arg[3]);
    }
}
