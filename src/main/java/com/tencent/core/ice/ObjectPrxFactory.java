/*
 * Hands out Ice client proxies by configured name: the first request for a name builds a pool of
 * proxies, each on its own connection, and caches it. getObjectPrx returns one at random. With
 * useProxy it instead returns a dynamic proxy whose handler times and logs each call, can run it
 * on a shared bounded executor with a deadline, and passes remote failures to reportException.
 * reportException counts timeouts and other failures per name in 60-second windows. Past the
 * limits it records a lock, and getObjectPrx returns null until the lock is 60 seconds old. All
 * state is static; clearCache resets pools, locks and counters but keeps communicators.
 */
package com.tencent.core.ice;

import Ice.Communicator;
import Ice.InitializationData;
import Ice.ObjectPrx;
import Ice.TimeoutException;
import Ice.Util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * 用于获取ICE远程对象句柄的工厂类。
 */
public class ObjectPrxFactory {
	private static final Logger log = Logger.getLogger(ObjectPrxFactory.class);
	/**
	 * 所有的句柄子池，store的是PrxPool<T>对象， K位keyName
	 */
	private static final ConcurrentHashMap<String, PrxPool<? extends ObjectPrx>> cache = new ConcurrentHashMap<String, PrxPool<? extends ObjectPrx>>();

	/**
	 * 初始化prxPool的锁，暂时只做了复用一个lock对象的做法
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	/**
	 * Maps a name to its active lock record. While an entry exists, getObjectPrx returns null for
	 * that name. Only reportException adds entries; getObjectPrx and clearCache remove them.
	 * Proxies already handed out keep working, since PrxHandler never reads this map.
	 */
	private static final ConcurrentHashMap<String, PrxLockObject> prxLockHash = new ConcurrentHashMap<String, ObjectPrxFactory.PrxLockObject>();
	
	/**
	 * Per-name failure counters, created on the first report and shared through putIfAbsent. Each
	 * object is updated only while synchronized on itself.
	 */
	private static final ConcurrentHashMap<String, PrxExceptionObject> prxExceptionHash = new ConcurrentHashMap<String, ObjectPrxFactory.PrxExceptionObject>();
	
	/**
	 * Communicators keyed by config.getRef(), so names with the same reference share one
	 * communicator built from the first name's Ice properties. Entries are added only by init,
	 * which runs under lock.
	 */
	private static ConcurrentHashMap<String, Communicator> communicatorMap = new ConcurrentHashMap<String, Communicator>();

	private static final String TIME_OUT = "because too many time out exception.";
	private static final String OTHER_EXPTION = "because too many other exception.";
	/**
	 * Age in milliseconds after which the next getObjectPrx call for that name drops the lock.
	 */
	private static final int  LOCK_TIMEOUT = 1000 * 60;
	
	/**
	 * Length in milliseconds of the counting window used by both the timeout and the non-timeout
	 * counters.
	 */
	private static final int  EXCPETION_INTERVAL_TIMEOUT = 1000 * 60;
	/**
	 * 1分钟内超时异常次数上限，超过则锁定句柄池
	 */
	private static final int MAX_TIMEOUT_LIMIT_PER_MINUTE = 60;
	/**
	 * 1分钟内非超时异常次数上限，超过则锁定句柄池
	 */
	private static final int MAX_OTHER_EXCPTION_LIMIT_PER_MINUTE = 30;	
	
	/**
	 * Records why and when a name was locked; startLockTime is compared with LOCK_TIMEOUT.
	 */
	static final class PrxLockObject{
		String prxName = "";
		String lockReason = "";
		long startLockTime = 0;
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb
			.append("prxName").append(":").append(prxName)
			.append("lockReason").append(":").append(lockReason)
			.append("startLockTime").append(":").append(startLockTime);
            return sb.toString();
		}
	}
	
	/**
	 * Per-name failure counts, each with the start time of its current window; guarded by the
	 * object's own monitor.
	 */
	static final  class PrxExceptionObject{
		String prxName = "";
		int reportExceptionTimes = 0;
		int timoutExceptionTimes = 0;
		long lastTimeOutExceptionTime = 0;
		long lastExceptionReportTime = 0;
		
		/**
		 * Zeroing both window starts makes the next report of either kind open a fresh window,
		 * since now minus 0 exceeds the interval.
		 */
		public void clean() {
			reportExceptionTimes = 0;
			timoutExceptionTimes = 0;
			lastTimeOutExceptionTime = 0;
			lastExceptionReportTime = 0;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb
			.append("prxName").append(":").append(prxName)
			.append("reportExceptionTimes").append(":").append(reportExceptionTimes)
			.append("timoutExceptionTimes").append(":").append(timoutExceptionTimes)
			.append("lastTimeOutExceptionTime").append(":").append(lastTimeOutExceptionTime)
			.append("lastExceptionReportTime").append(":").append(lastExceptionReportTime);
            return sb.toString();
		}
	}
	
	/**
	 * Fixed set of proxies for one name, plus a lazily built array of handler-wrapped copies at
	 * the same indexes. When init builds the pool, n is at least 1, which keeps nextInt(n) valid.
	 */
	static final class PrxPool<T extends ObjectPrx> {

		private final T[] prxs;
		private final T[] proxyPrxs;
		private final int n;		
		private final Random r = new Random();
		
		private final Object initProxyLock = new Object();
		private volatile boolean proxyInit = false;

		public PrxPool(T[] prxs) {
			this.prxs = prxs;
			this.n = prxs.length;
			// The array is created as ObjectPrx[] and cast, because a generic array cannot be
			// created directly. Its slots stay null until getProxyPrx fills them.
			this.proxyPrxs = (T[]) new ObjectPrx[n]; 
		}

		/**
		 * A random pick spreads calls over the pool's connections; java.util.Random is safe to
		 * share between threads.
		 */
		public T getPrx() throws InterruptedException {
			return prxs[r.nextInt(n)];
		}
		
		public T getProxyPrx(String prxName
				, com.qq.jutil.j4log.Logger logger) throws InterruptedException {
			// Double-checked build: proxyInit is volatile, so a thread that sees true also sees
			// the filled array. If building throws, proxyInit stays false and a later call tries
			// again.
			if (!this.proxyInit){
				synchronized (initProxyLock) {
					if (!this.proxyInit){
						System.out.println("init "+prxName+" pool start.... ");
						int i = 0;
						try{
							for(;i<this.n;i++) {
								T prx = prxs[i];
								Configuration config = Configuration.getConfig(prxName);
								String useAsyncInvoke = config.getProperty("use-async-invoke");
								
								// Async mode is read from the name's configuration for each slot.
								// A timeout that is missing or not a number falls back to 1000 ms.
								if (useAsyncInvoke != null && "true".equalsIgnoreCase(useAsyncInvoke))	{
									int timeout = 0;
									try {
										timeout = Integer.parseInt(config.getProperty("timeout"));
									} catch (Exception e) {
										e.printStackTrace();
										timeout = 1000;
									}
									// The dynamic proxy implements the interfaces that the
									// concrete proxy class declares directly. Every call on it,
									// including Object methods such as toString, goes through
									// PrxHandler.invoke.
									prx = (T) Proxy.newProxyInstance(prx.getClass()
											.getClassLoader(), prx.getClass()
											.getInterfaces(), new PrxHandler(prx
											,prxName,logger,true,timeout));									
								}else {
									prx = (T) Proxy.newProxyInstance(prx.getClass()
											.getClassLoader(), prx.getClass()
											.getInterfaces(), new PrxHandler(prx
											,prxName,logger));
								}
								proxyPrxs[i] = prx;
							}
							proxyInit = true;
						}catch (Exception e){
							System.out.println("init "+prxName+" pool fail.... ");
							e.printStackTrace();
						}
						System.out.println("init "+prxName+" pool end.... ");
					}
				}
			}
			// This index is drawn independently of getPrx, so the returned wrapper may sit over a
			// different connection than the raw proxy picked first.
			return proxyPrxs[r.nextInt(n)];
		}

		public int size() {
			return this.prxs.length;
		}
	}
	
	 /**
	  * Forwards each call to one pooled proxy, optionally under a deadline, and reports remote
	  * failures. When a logger is set, it also writes one tab-separated stats line per call.
	  */
	 static final class PrxHandler<T extends ObjectPrx> implements InvocationHandler {
		private com.qq.jutil.j4log.Logger logger = null;
		private T prx;
		private String prxName = null;
		private boolean asyncInvoke = false;
		private int timeout = 0;
		public PrxHandler(T prx) {
			this.prx = prx;
		}
		public PrxHandler(T prx,String prxName,com.qq.jutil.j4log.Logger logger) {
			this.prx = prx;
			this.prxName = prxName;
			this.logger = logger;
		}
		public PrxHandler(T prx,String prxName,com.qq.jutil.j4log.Logger logger,boolean asyncInvoke,int timeout) {
			this.prx = prx;
			this.prxName = prxName;
			this.logger = logger;
			this.asyncInvoke = asyncInvoke;
			this.timeout = timeout;
		}
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			long start = System.currentTimeMillis();
			String exceptionReason = "SUCCESS";
			int result = 1; // 0:成功;1:失败
			boolean useAsyncInvoke = false;
			int runningTaskNum = 0;
			Object ret = null;
			try {
				
				// The async path runs only when the flag is set and timeout is positive; handlers
				// built without the flag always call directly on the caller's thread.
				if (this.asyncInvoke && this.timeout > 0){
					useAsyncInvoke = true;
					FutureTask<Object> ft = null;
					try {
						ft = new FutureTask<Object>(new AsyncCaller(prx,method,args));
						runningTaskNum = TaskExecutor.getInstance().execute(ft);
						// Waits at most timeout ms. For example, with timeout 1000, a call still
						// running after 1000 ms lands in the TimeoutException branch.
						ret =  ft.get(this.timeout, TimeUnit.MILLISECONDS);
						result = 0;
					} catch (java.util.concurrent.TimeoutException te) {
						// execute returns -1 without submitting the task, so get waits the full
						// timeout before this branch runs. In both cases the task is cancelled and
						// the caller gets an Ice.TimeoutException, unwrapped by the catch below;
						// only a task that ran too long counts as a timeout of this name.
						ft.cancel(true);
						if (runningTaskNum == -1){
							exceptionReason = "ExecutorTasksExceedException"; 
						}else{
							exceptionReason = "AysncTimeout";
							reportException(this.prxName, new TimeoutException());
						}
						throw new Exception(exceptionReason, new TimeoutException());
					}catch (ExecutionException e){
						// The remote call's InvocationTargetException goes on to the catch below.
						throw e.getCause();
					}catch (Exception e){
						System.err.println("ObjectPrxFactory:cancel task not TimeoutException!");
						e.printStackTrace();
					}
				}else{
					ret = method.invoke(this.prx, args);
					result = 0;
			}
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				// Direct calls and async calls both arrive here with the remote exception as the
				// cause, so reportException counts every remote failure, including an
				// Ice.TimeoutException thrown by the call itself.
				reportException(this.prxName, e.getCause());
				// The reason keeps only the cause's class name, e.g.
				// InvocationTargetException:Ice.TimeoutException. An absent cause leaves the part
				// after the colon empty.
				exceptionReason = "InvocationTargetException:" + (e.getCause() != null ? e.getCause().getClass() != null ? e.getCause().getClass().getName() : "" : "");
				throw e.getCause();
			} catch (Exception e) {
				e.printStackTrace();
				exceptionReason = "Exception:" + e.getMessage();
				throw e.getCause();
			} finally {
				// 统计调用结果
				if (logger != null) {
					long curTime = System.currentTimeMillis();
					StringBuilder sb = new StringBuilder();
					sb.append(this.prxName).append("\t");
					sb.append(method.getName()).append("\t");
					sb.append(result).append("\t");
					sb.append(curTime - start).append("\t");
					sb.append(exceptionReason).append("\t");
					sb.append(useAsyncInvoke).append("\t");
					sb.append(runningTaskNum);
					logger.info(sb.toString());
				}
			}
			return ret;
		}
		
		/**
		 * The counter is raised only once the task actually starts and is lowered in finally, so
		 * it counts calls in progress, not queued ones.
		 */
		public static class AsyncCaller<T>  implements Callable<T>{
			private Method method;
			private Object[] args;
			private Object invokeObject;
			public AsyncCaller(Object invokeObject, Method method,Object[] args){
				this.invokeObject = invokeObject;
				this.method = method;
				this.args = args;
			}
			public T call() throws Exception {
				try{
					TaskExecutor.getInstance().incrementAndGetTaskNum();
					 return (T) method.invoke(invokeObject, args);
				}catch (Exception e){
					throw e;
				}finally{
					TaskExecutor.getInstance().decrementAndGetTaskNum();
				}
			}
		}
			 
		/**
		 * Process-wide singleton around an unbounded cached thread pool. The pool size itself is
		 * not limited; maxRunningTaskNum bounds how many async calls may be in flight.
		 */
		public static class TaskExecutor
		{
			private AtomicInteger aint = new AtomicInteger(0);
			private int maxRunningTaskNum = 600;
			private ExecutorService executor = null;
			private static volatile TaskExecutor one = null;
			private static Object lock = new Object();
			private TaskExecutor() {
				executor = Executors.newCachedThreadPool();
			}
			/**
			 * Double-checked creation on the volatile field, so only one executor is ever built.
			 */
			public static TaskExecutor getInstance() {
				if (one == null){
					synchronized(lock){
						if (one == null){
							one = new TaskExecutor();
						}
					}
				}
				return one;
			}
			public ExecutorService getExecutor() {
				return this.executor;
			}
			public void setMaxRunningTaskNum(int maxRunningTaskNum){
				this.maxRunningTaskNum = maxRunningTaskNum;
			}
			public int getMaxRunningTaskNum(){
				return this.maxRunningTaskNum;
			}
			
			/**
			 * Returns -1 without submitting when the in-progress count has reached the limit; with
			 * the default 600 and 600 calls running, the next one is refused. Otherwise it returns
			 * the count read just after submission, which may not yet include this task.
			 */
			public int execute(FutureTask<Object> ft){
				if (this.aint.get() >= this.maxRunningTaskNum){
					System.out.println("TaskExecutor runningTaskNum exceed:"+this.aint.get());
					return -1;
				}
				this.executor.execute(ft);
				return this.aint.get();
			}
			
			public int getRunningTaskNum(){
				return this.aint.get();
			}
			
			public int incrementAndGetTaskNum(){
				return this.aint.incrementAndGet();
			}
			
			public int decrementAndGetTaskNum() {
				return this.aint.decrementAndGet();
			}
		}
	}

	/**
	 * Plain lookup: no handler wrapping and no logging.
	 */
	public static <T extends ObjectPrx> T getObjectPrx(String name) {
		return getObjectPrx(name, false, null);
	}
	
	public static <T extends ObjectPrx> T getObjectPrx(String name,boolean useProxy, com.qq.jutil.j4log.Logger logger) {
		T prx = null;
		try {
			// The fast path reads the concurrent map without the lock. Only a miss takes the
			// single global lock, so at most one init runs at a time across all names.
			PrxPool<? extends ObjectPrx> pool = cache.get(name);
			if (pool == null) {
				// While another thread is building a pool this call waits for it and then uses the
				// cached pool. A failed init leaves nothing cached, so the next call tries again.
				lock.lock();
				try {
					pool = cache.get(name);
					if (pool == null) {
						pool = init(name);						
						if (pool != null) {
							cache.putIfAbsent(name, pool);
						}
					}
				} finally {
					lock.unlock();
				}
			}
			// A failed init leaves pool null, and the method returns null.
			if (pool != null) {
				PrxLockObject plo = prxLockHash.get(name);
				if (null == prxLockHash.get(name)){
				   prx = (T) pool.getPrx();
				   if (prx != null && useProxy){
					   prx = (T) pool.getProxyPrx(name,logger);
				   }							
				}else{
					// Expiry is checked lazily. A lock set at time t keeps returning null through
					// t + 60000 ms; the first call after that removes it but still returns null,
					// and the next call gets a proxy.
					if ( System.currentTimeMillis()-plo.startLockTime > LOCK_TIMEOUT){
						prxLockHash.remove(name);
					}	                  
				}
				
			}
		}catch(CancellationException e){
			System.out.println("getObjectPrx Prx : " + name +" CancellationException");
			// Dropping the pool makes the next call rebuild it through init.
			cache.remove(name);
			
		}
		catch(TimeoutException e){
			System.out.println("getObjectPrx Prx : " + name +" TimeoutException");
			e.printStackTrace();
		}
		catch(InterruptedException e){
			System.out.println("getObjectPrx Prx : " + name +" InterruptedException");
			e.printStackTrace();
		}
		catch(ExecutionException e){
			System.out.println("getObjectPrx Prx : " + name +" ExecutionException");
			e.printStackTrace();
		}
		catch(Exception e){
			System.out.println("getObjectPrx Prx : " + name +" Exception");
			e.printStackTrace();
		}
		
		// Returns null on any failure, while the name is locked, or when init produced no pool, so
		// callers must check for it.
		return prx;
	}


	/**
	 * Builds a pool from the name's configuration. A missing configuration or id throws, and
	 * getObjectPrx catches that and returns null.
	 */
	private static <T extends ObjectPrx> PrxPool<T> init(String name) throws Exception {
		System.out.println("Start init Prx : " + name);
		Configuration config = Configuration.getConfig(name);

		if (config == null) {
			throw new NullPointerException("Null Configuration for " + name);
		}
		String proxy = config.getProperty("id");
		int connCount = config.getPropertyAsInt("connection-count");
		String apiName = config.getProperty("interface");
		System.out.println("ObjectPrxFactory[" + name + "]: id = " + proxy);
		System.out.println("ObjectPrxFactory[" + name + "]: interface = " + apiName);
		System.out.println("ObjectPrxFactory[" + name + "]: connection = " + connCount);
		if (proxy == null || proxy.length() == 0) {
			throw new NullPointerException("Invalid Proxy ID [" + proxy + "]");
		}
		// connection-count values below 1, including 0, become 10.
		if (connCount < 1) {
			connCount = 10;
		}
		
		Method castChecker = null;
		if (apiName != null) {
			Class api;
			try {
				// The class is looked up by the interface name plus "Helper". If the lookup fails,
				// init fails and nothing is cached.
				api = Class.forName(apiName + "Helper");
				castChecker = api.getMethod("checkedCast", ObjectPrx.class);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		try  {
			Communicator ic = communicatorMap.get(config.getRef());
			System.out.println("webkernel:ice-->config.getRef()" + config.getRef() + ", ic=" + ic);
			if (ic == null) {
				InitializationData initData = new InitializationData();
				initData.properties = Util.createProperties();
                 
				Properties props = config.getIceProperties();
				Iterator iter = props.keySet().iterator();
				while (iter.hasNext()){
					String k = (String)iter.next();
					initData.properties.setProperty(k, props.getProperty(k));
				}
				// The communicator gets exactly the configured Ice properties, copied key by key
				// from the configuration.
				ic = Util.initialize(initData);
				communicatorMap.put(config.getRef(), ic);
			}
			ObjectPrx base = ic.stringToProxy(proxy);
			T[] prxs = (T[]) new ObjectPrx[connCount];
			for (int i = 0; i < connCount; i++) {
				// A distinct connection id per slot, connection_0 to connection_{n-1}, makes Ice
				// keep a separate connection for each pooled proxy. Connection caching is turned
				// off, and each proxy gets a 3000 ms Ice timeout.
				ObjectPrx p = base.ice_connectionId("connection_" + i);
				p = p.ice_connectionCached(false);
				p = p.ice_timeout(3000);
				
				T t = null;
				if (castChecker != null) {
					// checkedCast is static, hence the null receiver. In Ice it contacts the
					// server to confirm the type, so an unreachable server makes init fail and
					// return null.
					t = (T) castChecker.invoke(null, p);
				} else {
					t = (T) p;
				}
				prxs[i] = t;
			}
			return new PrxPool<T>(prxs);
		}  catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * PrxHandler calls this for every remote failure, and other code may call it too. Errors
	 * inside are printed, never thrown.
	 */
	public static void reportException(String name, Throwable e){
		try{
			PrxExceptionObject peo = prxExceptionHash.get(name);
			if (peo == null){
				peo = new PrxExceptionObject();
				peo.prxName = name;
				PrxExceptionObject existing = prxExceptionHash.putIfAbsent(name, peo);
				if (existing != null){
					peo = existing;
				}
			}
			
			// Ice.TimeoutException and its subclasses go to the timeout counter; everything else
			// goes to the general one.
			if (e instanceof TimeoutException){
				synchronized (peo){
					long now = System.currentTimeMillis();
				    // lastTimeOutExceptionTime marks the start of the current 60000 ms window; the
				    // count restarts with the first timeout after that window ends.
				    if ((now-peo.lastTimeOutExceptionTime) >  EXCPETION_INTERVAL_TIMEOUT){
					    peo.timoutExceptionTimes = 1;
					    peo.lastTimeOutExceptionTime = now;
				    }else{
					    peo.timoutExceptionTimes += 1;
				    }
				    // Locks on the 61st timeout within one window. For example, with the window
				    // opened at 0 and the 61st timeout at 59000 ms, startLockTime becomes 59000
				    // and clean() restarts both counters.
				    if (peo.timoutExceptionTimes > MAX_TIMEOUT_LIMIT_PER_MINUTE){
					    PrxLockObject plo = new PrxLockObject();
					    plo.prxName = name;
					    plo.lockReason = TIME_OUT;
					    plo.startLockTime = now;
					    prxLockHash.put(name, plo);
					    peo.clean();
					    System.out.println("lock prx pool:"+plo.toString());
				    }					
				}
			}else{
				synchronized (peo){
					long now = System.currentTimeMillis();
				    if ((now-peo.lastExceptionReportTime) >  EXCPETION_INTERVAL_TIMEOUT){
					    peo.reportExceptionTimes = 1;
					    peo.lastExceptionReportTime = now;
				    }else{
					    peo.reportExceptionTimes += 1;
				    }
				    // The non-timeout limit works the same way and fires on the 31st report within
				    // the window.
				    if (peo.reportExceptionTimes > MAX_OTHER_EXCPTION_LIMIT_PER_MINUTE){
					    PrxLockObject plo = new PrxLockObject();
					    plo.prxName = name;
					    plo.lockReason = OTHER_EXPTION;
					    plo.startLockTime = now;
					    prxLockHash.put(name, plo);
					    peo.clean();
					    System.out.println("lock prx pool:"+plo.toString());
				    }					
				}
			}
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Clears pools, locks and counters. communicatorMap is kept, so later init calls reuse
	 * existing communicators. Handler-wrapped proxies already handed out stay usable, since they
	 * do not depend on the cache.
	 */
	public static void clearCache(String first, String second) {
		if (cache != null) {
			cache.clear();
		}
		if (prxLockHash != null) {
			prxLockHash.clear();
		}
		
		if (prxExceptionHash != null) {
			prxExceptionHash.clear();
		}
	}
}
