package com.welrera.xmsg;

/**
 * The payment screen of wallet accounts, opened from the home grid.
 */
public class Dapp extends Info {
    public Dapp() {
        super(R.string.payment, R.string.dapp_text);
    }
}
