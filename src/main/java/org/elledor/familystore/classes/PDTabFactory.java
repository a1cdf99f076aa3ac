package org.elledor.familystore.classes;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty, zero-size view; the tab's real content is its fragment in
 * R.id.realtabcontent.
 */
public class PDTabFactory implements TabHost.TabContentFactory {
    private final Context context;

    public PDTabFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
        View view = new View(context);
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        return view;
    }
}
