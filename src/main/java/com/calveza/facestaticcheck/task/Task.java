/*
 * Base class for a unit of work: a subclass puts the work in doTask, and run only calls doTask and
 * drops its return value, so any Runnable executor can host it. Inputs go into a string-keyed
 * parameter map through set or setTaskParam. Outputs come back through the result, json, exception
 * and status fields, which the subclass or caller fills with the setters. An optional listener
 * gets progress through update and a cancel signal through onCanceled.
 */
package com.calveza.facestaticcheck.task;

import android.os.Looper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Task implements Runnable, Serializable {
    public static final int CANCEL = 1;
    public static final int ERROR = -1;
    public static final int SUCCESS = 0;
    protected String exception;
    protected String json;
    private OnListener onListener;
    protected Object result;
    protected int status;
    protected Map taskParam;
    protected int uniqueID;
    /**
     * Captured once when the object is built, so it reports the constructing thread, not the one
     * that later calls run; setIsMainThread can override it.
     */
    private boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());

    public interface OnListener {
        void onCanceled();

        void onUpdate(int i, Object... objArr);
    }

    public abstract Task doTask();

    /**
     * Creates the map on the first call and returns this so calls can be chained; a repeated key
     * replaces the earlier value.
     */
    public Task set(String key, Object value) {
        if (this.taskParam == null) {
            this.taskParam = new HashMap();
        }
        this.taskParam.put(key, value);
        return this;
    }

    public <T> T getResult() {
        return (T) this.result;
    }

    public Map getTaskParam() {
        return this.taskParam;
    }

    public Task setTaskParam(Map taskParam) {
        this.taskParam = taskParam;
        return this;
    }

    /**
     * Returns null both when no map exists and when the key is missing; the cast is unchecked, so
     * a wrong type fails only where the caller assigns it.
     */
    public <T> T getParam(String key) {
        if (hasParam()) {
            Object value = this.taskParam.get(key);
            if (value != null) {
                return (T) value;
            }
        }
        return null;
    }

    public <T> T getRespone() {
        return getParam("respone");
    }

    public boolean hasParam() {
        return this.taskParam != null;
    }

    public boolean isMainThread() {
        return this.isMainThread;
    }

    public int getStatus() {
        return this.status;
    }

    public String getJson() {
        return this.json;
    }

    public String getException() {
        return this.exception;
    }

    public int getUniqueID() {
        return this.uniqueID;
    }

    /**
     * status starts at 0, so a task that never sets it counts as successful.
     */
    public boolean success() {
        return this.status == 0;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setException(String error) {
        this.exception = error;
    }

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public void setIsMainThread(boolean isMainThread) {
        this.isMainThread = isMainThread;
    }

    public void setOnListener(OnListener onListener) {
        this.onListener = onListener;
    }

    @Override
    public void run() {
        doTask();
    }

    protected final void update(int step, Object... objs) {
        if (this.onListener != null) {
            this.onListener.onUpdate(step, objs);
        }
    }

    /**
     * Does nothing, not even set the CANCEL status, when no listener is attached.
     */
    protected final void onCanceled() {
        if (this.onListener != null) {
            this.status = 1;
            this.onListener.onCanceled();
        }
    }
}
