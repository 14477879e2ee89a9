/*
 * Runs Runnables on a pool of four worker threads that share one queue. appendTask adds a task
 * while holding the queue's lock and wakes one waiting worker. Each worker removes the first task
 * under that lock and runs it outside the lock. stop discards pending tasks, then flags,
 * interrupts and joins each worker; it needs start to have filled the workers array first.
 */
package adapter;

import core.ObjQueue;

public final class AdaTask {

	public static class TaskWorker extends Thread {
		public TaskWorker() {
			super(null, null, "Task", 256L * 1024L);
		}
		
		public volatile boolean running = true;

		@Override
		public void run() {
			while (running) {
				try {
					Runnable task = null;
					synchronized (getTaskQueue()) {
						if (getTaskQueue().size() <= 0) {
							synchronized (getTaskQueue()) {
								getTaskQueue().wait();
							}
							// After waking, the loop checks running and the queue size again,
							// which covers spurious wakeups and the interrupt sent by stop.
							continue;
						}
						task = (Runnable)getTaskQueue().removeFirst();
					}
					task.run();
				}
				catch (InterruptedException e) {
				}
				catch (Exception e) {
					// A failing task is only printed, and the worker goes on to the next one.
					e.printStackTrace(System.out);
				}
			}
		}
	}
	
	public static TaskWorker[] workers = new TaskWorker[4];
	public static ObjQueue taskQueue = new ObjQueue();
	
	public static ObjQueue getTaskQueue() {
		return taskQueue;
	}

	public static void appendTask(Runnable task) {
		synchronized (getTaskQueue()) {
			getTaskQueue().appendLast(task);
			getTaskQueue().notify();
		}
	}
	
	public static void start() {
		System.out.println("AdaTask start");
		for (int i = 0; i < workers.length; ++i) {
			TaskWorker worker = new TaskWorker();
			worker.start();
			workers[i] = worker;
		}
	}
	
	public static void stop() {
		synchronized (getTaskQueue()) {
			getTaskQueue().clear();
		}

		for (int i = 0; i < workers.length; ++i) {
			TaskWorker worker = workers[i];
			worker.running = false;
			worker.interrupt();
			try {
				worker.join();
			}
			catch (Exception e) {

			}
		}

		Runtime.getRuntime().gc();
	}
}
