package com.almevan.app;

/**
 * The result side of a SubmitFinishTask: target is the step's owner. Built on its own, it runs the
 * SubmitFinishTask step of the same kind with the same owner and payload.
 */
public class ResultCallback implements Runnable {
    public final Object target;
    public final Object data;
    public final int code;

    public ResultCallback(Object target, Object data, int code) {
        this.code = code;
        this.target = target;
        this.data = data;
    }

    @Override
    public void run() {
        new SubmitFinishTask(target, data, code).run();
    }
}
