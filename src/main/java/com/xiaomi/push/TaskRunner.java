package com.xiaomi.push;

public class TaskRunner {
    /**
     * 在新线程中运行任务，不阻塞调用线程（所有调用方都传 false）
     */
    public static void execute(String name, Runnable task, boolean flag) {
        new Thread(task, name).start();
    }
}
