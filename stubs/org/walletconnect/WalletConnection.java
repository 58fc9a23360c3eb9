// Stand-in for a WalletConnect wallet sign-in (org.walletconnect).
// Here connecting always succeeds on the main thread and hands back this process's one wallet
// account address ("0x" + 40 lowercase hex digits). This is not the real WalletConnect service.
package org.walletconnect;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class WalletConnection {

    /** One wallet has one account, so the address is made once per process. */
    private static final String WALLET_ADDRESS = address();

    // The account while connected, else null.
    private String account;

    public Task<String> connect(Activity activity) {
        account = WALLET_ADDRESS;
        return Tasks.forResult(account);
    }

    public void signOut() {
        account = null;
    }

    private static String address() {
        byte[] bytes = new byte[20];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
