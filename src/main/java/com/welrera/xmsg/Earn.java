package com.welrera.xmsg;

/**
 * The earn screen, opened from the home grid.
 */
public class Earn extends Info {
    public Earn() {
        super(R.string.earn_option, R.string.earn_text);
    }
}
