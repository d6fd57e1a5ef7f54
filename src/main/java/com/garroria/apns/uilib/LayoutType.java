/*
 * Declares four fixed layout constants with no fields or behavior.
 */
package com.garroria.apns.uilib;

public enum LayoutType {
    SINGLE, DUAL_PORTRAIT, DUAL_LANDSCAPE, QUAD
}
