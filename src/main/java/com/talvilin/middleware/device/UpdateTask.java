/*
 * Base for runnable update tasks: it holds a task listener, a shared lock and retry, cancel and
 * finish flags. Subclasses supply process() for the work and createResult() for the request type.
 */
package com.talvilin.middleware.device;

abstract class UpdateTask extends UpdateTaskErrorHandler implements Runnable
{
    Object owner;
    final boolean retryable;
    boolean cancelled;
    boolean finished;
    TaskListener session;
    final Object lock;
    
    protected UpdateTask(final TaskListener task, final Object lock, final boolean retryable) {
        this.cancelled = false;
        this.finished = false;
        this.session = task;
        this.lock = lock;
        this.retryable = retryable;
    }
    
    abstract void process();
    
    abstract GatewayRequestType createResult();
}
