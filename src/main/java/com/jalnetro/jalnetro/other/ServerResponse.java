package com.jalnetro.jalnetro.other;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

/**
 * Envelope of every legacy answer: {"resultIsOK", "errorCode", "errorString", ...payload}.
 * build() lets Gson fill this very object (subclass fields included) and returns it; for null
 * input (no connection) it returns null so IWaiterRequest shows the no-connection dialog.
 */
public class ServerResponse {
    private boolean resultIsOK;
    private int errorCode;
    private String errorString;

    public ServerResponse build(String json) {
        if (json == null) {
            return null;
        }
        final ServerResponse self = this;
        return new GsonBuilder()
                .registerTypeAdapter(getClass(), new InstanceCreator<ServerResponse>() {
                    @Override
                    public ServerResponse createInstance(Type type) {
                        return self;
                    }
                })
                .create()
                .fromJson(json, getClass());
    }

    public boolean isResultIsOK() {
        return resultIsOK;
    }

    public boolean hasError() {
        return !resultIsOK;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
