/*
 * Stand-in for the colorpicker library (not served): handed the selected colour when the dialog's
 * positive button is pressed.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
