/*
 * Record for one tab: its tag, the fragment class to create with optional args, and the fragment
 * once it has been created or found.
 */
package org.elledor.familystore.classes;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class PDTabInfo {
    public String tag;
    public Class<?> clss;
    public Bundle args;
    public Fragment fragment;

    public PDTabInfo(String tag, Class<?> clazz) {
        this.tag = tag;
        this.clss = clazz;
    }
}
