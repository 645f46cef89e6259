package com.xiaomi.push;

public class TaskRunner {
    /**
     * Runs the task on a new thread named after it; every caller passes false for the flag.
     */
    public static void execute(String name, Runnable task, boolean flag) {
        new Thread(task, name).start();
    }
}
