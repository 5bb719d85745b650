/*
 * Named palette accents that ActionType pairs with each kind of action.
 */
package com.telbetor.zentao.colorswatch;

/**
 * The accent colours of the material palette.
 */
public enum MaterialColorSwatch {
    Red, Purple, Indigo, Blue, Teal, Green, Amber, Orange, Brown, Grey
}
