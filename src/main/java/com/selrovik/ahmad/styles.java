package com.selrovik.ahmad;

/** The styled attributes that the app's views read, by view. */
final class styles {
    private styles() {
    }

    static final class StyleableAttrs {
        private StyleableAttrs() {
        }

        /** Index 0: the slide animation's duration in milliseconds. */
        static final int[] SlidingPanel = { R.attr.duration };
    }
}
