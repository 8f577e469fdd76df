/*
 * Stand-in for the image picker library's ReturnMode (com.esafirm.imagepicker.features).
 */
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    ALL
}
