/*
 * Click handler whose onClick ignores the clicked view and does nothing.
 */
package com.syrovia.view;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // Empty Click Listener
    }
}
