package com.evsafen.ui.handler;

import com.evsafen.ui.util.JiePassObject;

/**
 * The callback of every asynchronous call. The one-argument forms, which the DAOs call, hand on
 * to the two-argument forms with a new JiePassObject.
 */
public abstract class JieResponse {

    public abstract void onSuccess(Object value, JiePassObject passObject);

    public abstract void onFailure(String reason, JiePassObject passObject);

    public void onSuccess(Object value) {
        onSuccess(value, new JiePassObject());
    }

    public void onFailure(String reason) {
        onFailure(reason, new JiePassObject());
    }
}
