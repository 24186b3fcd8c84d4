// Host side of the runs and tests, not shipped: plays Facebook's login and game-request screens,
// answering each with the result intent the SDK expects from them.
package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.internal.NativeProtocol;

public class FacebookScreens {
    // The login screen's answer for a signed-in user.
    public static Intent loginResult(Intent screen, AccessToken token) {
        LoginClient.Request request = screen.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }

    // The game-request screen's answer: the request sent to these recipients.
    public static Intent requestResult(Intent screen, String requestId, String... recipients) {
        Bundle results = new Bundle();
        results.putString("request", requestId);
        for (int i = 0; i < recipients.length; i++) {
            results.putString("to[" + i + "]", recipients[i]);
        }
        return NativeProtocol.createProtocolResultIntent(screen, results, null);
    }
}
