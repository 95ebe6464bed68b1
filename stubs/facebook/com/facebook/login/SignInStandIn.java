/*
 * Stand-in for Facebook's sign-in service, which is not rebuilt. It answers the login request that
 * the SDK starts (the FacebookActivity intent) the way Facebook's login does: RESULT_OK with a
 * token for the one test account of GraphStandIn, holding the requested permissions and those
 * granted before. It sits in the SDK's package to build the SDK's own result object.
 */
package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import standin.GraphStandIn;

public final class SignInStandIn {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private SignInStandIn() {
    }

    /** The result data for the login intent the SDK started. */
    public static Intent answer(Intent loginIntent) {
        LoginClient.Request request = loginIntent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        Set<String> permissions = new HashSet<>(request.getPermissions());
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) permissions.addAll(current.getPermissions());
        Bundle result = new Bundle();
        result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request,
                token(request.getApplicationId(), permissions)));
        return new Intent().putExtras(result);
    }

    /** A token for the test account that the Graph stand-in accepts. */
    public static AccessToken token(String applicationId, Collection<String> permissions) {
        String value = "standin-" + UUID.randomUUID();
        GraphStandIn.acceptToken(value, permissions);
        long now = System.currentTimeMillis();
        // Nothing is ever declined here, unlike Facebook's login, where the user can refuse
        // permissions.
        return new AccessToken(value, applicationId, GraphStandIn.USER_ID, permissions, null,
                AccessTokenSource.WEB_VIEW, new Date(now + 60 * DAY), new Date(now), new Date(now + 90 * DAY));
    }
}
