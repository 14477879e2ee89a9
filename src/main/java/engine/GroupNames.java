package engine;

import core.ObjVector;

/**
 * Numbers the group names scripts select object passes by, in the order each name is first used.
 */
public final class GroupNames {
    public static ObjVector names = new ObjVector();

    public static int idOf(String name) {
        int id = names.indexOf(name);
        if (id < 0) {
            id = names.size();
            names.append(name);
        }
        return id;
    }
}
