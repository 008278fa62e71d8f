/*
 * Click listener whose onClick ignores the click.
 */
package com.syrovia.view;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener() { }

    @Override
    public void onClick(View v) {
    }
}
