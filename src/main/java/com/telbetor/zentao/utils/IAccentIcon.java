/*
 * Two stateless getters, for an icon name and its MaterialColorSwatch accent.
 */
package com.telbetor.zentao.utils;

import com.telbetor.zentao.colorswatch.MaterialColorSwatch;

/**
 * Something shown with an icon name and an accent colour.
 */
public interface IAccentIcon {
    String icon();

    MaterialColorSwatch accent();
}
