/*
 * Stand-in for android-viewflow's FlowIndicator (org.taptwo.android.widget, not served by Maven):
 * own code written from PhotoListActivity's calls. A view that shows where a ViewFlow stands.
 */
package org.taptwo.android.widget;

import android.view.View;

public interface FlowIndicator {

    /** Called when the indicator is attached to a ViewFlow. */
    void setViewFlow(ViewFlow view);

    /** Called each time the ViewFlow shows another item. */
    void onSwitched(View view, int position);
}
