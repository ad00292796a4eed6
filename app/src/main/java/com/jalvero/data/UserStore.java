/*
 * Keeps a registry of open user lists, by key. open builds a fresh list from the application's
 * stored strings, and it replaces any list already held under that key. add and insert mark a list
 * as changed. save writes back only the changed lists through saveContactList, then empties the
 * registry, so lists opened earlier are no longer tracked. clearAll drops the held lists without
 * writing them.
 */
package com.jalvero.data;

import com.jalvero.User;
import com.jalvero.application.YoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A stored list of users (by key, e.g. "users", the friends list v1 keeps too). open() reads it
 * afresh and holds it; save() writes back the held lists that changed and lets them all go.
 */
public class UserStore extends ArrayList<User> {

    private static final HashMap<String, UserStore> opened = new HashMap<String, UserStore>();
    private boolean changed;

    public static synchronized UserStore open(String key) {
        UserStore store = new UserStore();
        for (String username : YoApplication.getInstance().getStringList(key)) {
            store.add(new User(username));
        }
        // Loading went through add, which set changed, so the flag is reset; otherwise an
        // untouched list would be written back.
        store.changed = false;
        opened.put(key, store);
        return store;
    }

    public static synchronized void save() {
        // Saving reads the "users" list again (the watch sync), so the held lists are taken first.
        for (Map.Entry<String, UserStore> held : new HashMap<String, UserStore>(opened).entrySet()) {
            if (held.getValue().changed) {
                YoApplication.getInstance().saveContactList(held.getKey(), held.getValue());
            }
        }
        opened.clear();
    }

    public static synchronized void clearAll() {
        opened.clear();
    }

    /** A name already in the list is not added twice. */
    @Override
    public boolean add(User user) {
        // super.add runs only when the name is new. A duplicate returns false and leaves changed
        // as it was.
        boolean added = position(user.username) < 0 && super.add(user);
        changed |= added;
        return added;
    }

    /** Puts the user at the index, moving it there when the name is already in the list. */
    public void insert(int index, User user) {
        int at = position(user.username);
        if (at >= 0) {
            remove(at);
        }
        // The removal comes before the clamp, so size is the shrunk one. For example, moving a
        // user in a list of 3 to index 9 puts it last, at index 2.
        super.add(Math.min(index, size()), user);
        changed = true;
    }

    private int position(String username) {
        for (int i = 0; i < size(); i++) {
            if (get(i).username.equals(username)) {
                return i;
            }
        }
        return -1;
    }
}
