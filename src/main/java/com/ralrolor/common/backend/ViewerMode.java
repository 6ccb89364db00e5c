/*
 * Names the integer viewer modes and turns a mode into a display label.
 */
package com.ralrolor.common.backend;

public class ViewerMode {
    public static final int BASIC_MODE = 0;
    public static final int UNDEFINED_MODE = -1;
    public static final int VIEW_ONLY_MODE = 2;

    /**
     * Only VIEW_ONLY_MODE gets its own label. UNDEFINED_MODE (-1), BASIC_MODE and any other value,
     * such as 1, fall through to "Basic".
     */
    public static String getHumanReadableMode(int mode) {
        String s;
        switch (mode) {
            case VIEW_ONLY_MODE :
                s = "View only";
                break;
            case BASIC_MODE :
            default:
                s = "Basic";
                break;
        }
        return s;
    }
}
