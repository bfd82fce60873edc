/*
 * Contract for detail fragments whose content theme can be read and set.
 */
package com.ralmetec.dailycuriosity.detail;

public interface DetailFragment {
    int getContentTheme();

    void setContentTheme(final int contentTheme);
}
