package com.belnovio.android.net.util;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread per queue name: the requests of a queue run one after another.
 */
public class ThreadPool {
	private static final HashMap<String, ThreadPool> _pools = new HashMap<String, ThreadPool>();
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();

	public static synchronized ThreadPool getInstance(String queueName) {
		ThreadPool pool = _pools.get(queueName);
		if (pool == null) {
			pool = new ThreadPool();
			_pools.put(queueName, pool);
		}
		return pool;
	}

	public void execute(Runnable runnable) {
		_executor.execute(runnable);
	}
}
