// Stand-in for the platform's RunnableSession: the context that a task carries from the thread that started it to the thread that runs it.
package com.inet.thread;

/**
 * The context of a task: it is bound to the thread that runs the task with {@link #setThreadLocal()}
 * and unbound with {@link #resetThreadLocal()}.
 */
public interface RunnableSession {

    /**
     * Takes over the context of the current thread, before the task is handed to another thread.
     */
    void copyThreadLocal();

    /**
     * Binds this session to the current thread.
     */
    void setThreadLocal();

    /**
     * Unbinds this session from the current thread and restores the session bound before.
     */
    void resetThreadLocal();

    /**
     * Returns the values of the {@link SessionLocal}s of this session.
     * @return the values by session local
     */
    java.util.Map<SessionLocal<?>, Object> getSessionLocals();
}
