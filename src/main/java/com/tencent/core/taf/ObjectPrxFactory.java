/*
 * Builds, caches and polices pools of remote-call stubs, one pool per configured name.
 * getObjectPrx looks the pool up in the static cache and, on a miss, builds it under a global lock
 * through init, which reads the name's config, reuses or creates one Communicator per "ref" value
 * and asks it for connection-count stubs. Each call then hands out a random stub, optionally
 * wrapped in a dynamic proxy whose handler times the call, logs it and passes failures to
 * reportException. reportException counts failures per name in one-minute windows. Too many
 * timeouts or general errors add a lock entry that makes getObjectPrx return null for about a
 * minute, while too many no-servant or no-connection errors evict the pool so it is rebuilt;
 * clearCache empties every shared map.
 */
package com.tencent.core.taf;

import com.qq.jutil.j4log.Logger;
import com.qq.taf.proxy.Communicator;
import com.qq.taf.proxy.exec.TafCallTimeoutException;
import com.qq.taf.proxy.exec.TafException;
import com.qq.taf.proxy.exec.TafNotSendException;
import com.qq.taf.proxy.exec.TafProxyConfigException;
import com.qq.taf.proxy.exec.TafProxyException;
import com.qq.taf.proxy.exec.TafProxyNoConnException;
import com.qq.taf.proxy.exec.TafProxyOverloadException;
import com.qq.taf.proxy.exec.TafServerDecodeException;
import com.qq.taf.proxy.exec.TafServerNoFuncException;
import com.qq.taf.proxy.exec.TafServerNoServantException;
import com.qq.taf.proxy.exec.TafServerQueueTimeoutException;
import com.qq.taf.proxy.exec.TafServerUnknownException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

public class ObjectPrxFactory {

	/**
	 * Receives a second, shorter line from log() when the function name splits into exactly two
	 * dot-separated parts.
	 */
	private static Logger iceInvokeLogger = Logger.getLogger("ice_invoke");

	// 缓存这些代理对象
	private final static ConcurrentHashMap<String, PrxPool<? extends Object>> cache = new ConcurrentHashMap<String, PrxPool<? extends Object>>();

	// 操作代理对象时加锁(以保证初始化代理时串行进行)
	private final static ReentrantLock lock = new ReentrantLock();

	// 锁住一个代理对象,
	private final static ConcurrentHashMap<String, PrxLockObject> prxLockHash = new ConcurrentHashMap<String, PrxLockObject>();

	/**
	 * Per-name failure counters, created on first report; each object is also the monitor that
	 * guards its own counters.
	 */
	private final static ConcurrentHashMap<String, PrxExceptionObject> prxExceptionHash = new ConcurrentHashMap<String, PrxExceptionObject>();

	/**
	 * One Communicator per "ref" value, shared by every proxy name whose config points at that
	 * ref.
	 */
	private static ConcurrentHashMap<String, Communicator> communicatorMap = new ConcurrentHashMap<String, Communicator>();

	/**
	 * Per-ref monitor objects used while creating a Communicator; commLockMapLock guards the
	 * creation of these monitors.
	 */
	private static ConcurrentHashMap<String, Object> commLockMap = new ConcurrentHashMap<String, Object>();

	private static Object commLockMapLock = new Object();

	private static final String TIME_OUT = "because too many time out exception.";

	private static final String OTHER_EXPTION = "because too many other exception.";

	/**
	 * How long a lock entry blocks a name, in ms; expiry is checked only when getObjectPrx is next
	 * called for that name.
	 */
	private static final int LOCK_TIMEOUT = 60 * 1000;

	private static final int EXCPETION_INTERVAL_TIMEOUT = 60 * 1000;

	/**
	 * The limits below trigger only when a count exceeds them, so the 61st timeout in a window
	 * locks the name.
	 */
	private static final int MAX_TIMEOUT_LIMIT_PER_MINUTE = 60;

	private static final int MAX_OTHER_EXCPTION_LIMIT_PER_MINUTE = 30;

	private static final int MAX_NO_CONNECTION_EXCPTION_LIMIT_PER_MINUTE = 15;

	/**
	 * Plain stub: no dynamic-proxy wrapping and no per-call logging.
	 */
	public static <T> T getObjectPrx(String name) {
		return getObjectPrx(name, false, null);
	}

	/**
	 * Returns null when init yields no pool, while the name is locked, or when any exception is
	 * caught; the stub is unchecked-cast to T, so a wrong T fails only at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObjectPrx(String name, boolean useProxy, Logger log) {
		T prx = null;
		try {

			PrxPool<? extends Object> pool = cache.get(name);
			// If another thread is building a pool, this call waits for it and uses the cached pool.
			if (pool == null) {
				lock.lock();
				try {
					pool = cache.get(name);
					if (pool == null) {
						pool = init(name);
						if (pool != null) {
							cache.put(name, pool);
						}
					}
				} finally {
					lock.unlock();
				}
			}
			// A null pool from init is not cached, so the next call for this name tries init
			// again.
			if (pool != null) {
				// While a lock entry younger than LOCK_TIMEOUT exists, prx stays null; an older
				// entry is removed, but that call still returns null and only the next call gets a
				// stub.
				PrxLockObject plo = prxLockHash.get(name);
				if (prxLockHash.get(name) == null) {

					prx = (T) pool.getPrx();
					// Wraps only when a raw stub was obtained; the wrapper comes from a possibly
					// different slot, since both picks are random.
					if (prx != null && useProxy)
						prx = (T) pool.getProxyPrx(name, log);
				} else if (System.currentTimeMillis() - plo.startLockTime > LOCK_TIMEOUT) {
					prxLockHash.remove(name);
				}

			}
		} catch (CancellationException e) {
			System.out.println("getObjectPrx Prx : " + name
					+ " CancellationException");
			// Drops the pool so the next call rebuilds it through init.
			cache.remove(name);
		} catch (InterruptedException e) {
			System.out.println("getObjectPrx Prx : " + name
					+ " InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("getObjectPrx Prx : " + name
					+ " ExecutionException");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("getObjectPrx Prx : " + name + " Exception");
			e.printStackTrace();
		}
		return prx;
	}

	/**
	 * Throws when the name has no config, which getObjectPrx catches; returns null when "ref" is
	 * absent or no Communicator can be built. For example, connection-count 4 yields four stubs
	 * from the same Communicator, each made by stringToProxy with the class named interface-name
	 * plus "Helper".
	 */
	@SuppressWarnings("unchecked")
	private static <T> ObjectPrxFactory.PrxPool<T> init(String name)
			throws Exception {
		System.out.println("Start init Prx : " + name);
		Properties properties = Configuration.getConfig(name);
		if (properties == null) {
			throw new NullPointerException("Null configuration for " + name);
		}
		String refName = properties.getProperty("ref");
		if (refName == null) {
			return null;
		}
		Communicator communicator = communicatorMap.get(refName);
		if (communicator == null) {
			// 先加锁(只会每个refName加1次)
			Object tmpLock = commLockMap.get(refName);
			if (tmpLock == null) {
				synchronized (commLockMapLock) {
					if (tmpLock == null) {
						tmpLock = new Object();
						commLockMap.putIfAbsent(refName, tmpLock);
					}
				}
			}

			// 创建Communicator对象
			synchronized (tmpLock) {
				if (communicator == null) {
					// The Communicator's own settings are read from the config stored under the
					// ref name.
					Properties jceConfig = Configuration.getConfig(refName);
					communicator = getCommunicator(jceConfig);
					if (communicator != null) {
						communicatorMap.put(refName, communicator);
					}
				}
			}
		}
		if (communicator == null) {
			return null;
		}
		String modulename = properties.getProperty("modulename");
		// A missing or non-numeric count throws out of init into getObjectPrx's catch; a count of
		// 0 builds an empty pool whose getPrx then throws on nextInt(0), also caught there.
		int connCount = Integer.parseInt(properties
				.getProperty("connection-count"));
		String proxyInterface = properties.getProperty("interface-name");
		System.out.println("ObjectPrxFactory["+name+"]: modulename = "+modulename);
		System.out.println("ObjectPrxFactory["+name+"]: proxyInterface = "+proxyInterface);
		System.out.println("ObjectPrxFactory["+name+"]: connCount = "+connCount);		
		
		try {
			// Any failure while creating a stub, such as a missing Helper class, is printed and
			// null is returned, so nothing is cached.
			T[] prxs = (T[]) new Object[connCount];
			for (int i = 0; i < connCount; i++) {
				prxs[i] = (T) communicator.stringToProxy(modulename,
						Class.forName(proxyInterface + "Helper"));
			}
			return new PrxPool<T>(prxs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null config throws before the try block, so init's caller sees the exception; any failure
	 * inside the try yields null.
	 */
	public static Communicator getCommunicator(Properties globleConfig) {
		if (globleConfig == null) {
			throw new NullPointerException("Null properties config for Globle");
		}
		Communicator communicator = null;
		try {
			communicator = new Communicator();
			String locator = globleConfig.getProperty("locator");
			String stat = globleConfig.getProperty("stat");
			String max_invoke_timeout = globleConfig
					.getProperty("max-invoke-timeout");
			String refresh_endpoint_interval = globleConfig
					.getProperty("refresh-endpoint-interval");
			String sendthread = globleConfig.getProperty("sendthread");
			String recvthread = globleConfig.getProperty("recvthread");// 未使用
			String asyncthread = globleConfig.getProperty("asyncthread");
			String modulename = globleConfig.getProperty("modulename");
			communicator.setLocator(locator);
			communicator.setStat(stat);
			// A missing or non-numeric value stops the setup here, and no Communicator is
			// returned.
			communicator.setMaxInvokeTimeout(Integer
					.parseInt(max_invoke_timeout));
			communicator.setSendThreadNum(Integer.parseInt(sendthread));
			communicator
					.setAsyncCallbackThreadNum(Integer.parseInt(asyncthread));
			communicator
					.setRefreshEndpointInterval(Integer
							.parseInt(refresh_endpoint_interval));
			communicator.setModulename(modulename);
		} catch (Exception e) {
			e.printStackTrace();
			communicator = null;
		}
		return communicator;
	}

	/**
	 * Three groups of exception types are handled; any other throwable is only printed. The second
	 * and third groups share reportExceptionTimes and lastExceptionReportTime, so 10 general
	 * errors followed by 6 no-connection errors within one window reach 16, above 15, and evict
	 * the pool.
	 */
	public static void reportException(String name, Throwable e) {
		PrxExceptionObject peo = prxExceptionHash.get(name);
		if (peo == null) {
			peo = new PrxExceptionObject();
			peo.prxName = name;
			PrxExceptionObject existing = prxExceptionHash.putIfAbsent(name, peo);
			if (existing != null) {
				peo = existing;
			}
		}

		if (e instanceof TafCallTimeoutException) {
			synchronized (peo) {
				long now = System.currentTimeMillis();
				// lastTimeOutExceptionTime marks the start of the current 60 s window; the count
				// restarts with the first timeout after that window ends. For example, 61
				// timeouts within one minute lock the pool on the 61st.
				if (now - peo.lastTimeOutExceptionTime > EXCPETION_INTERVAL_TIMEOUT) {
					peo.timoutExceptionTimes = 1;
					peo.lastTimeOutExceptionTime = now;
				} else {
					peo.timoutExceptionTimes++;
				}

				// Locking also clears all counters, so counting restarts from zero once the lock
				// is in place.
				if (peo.timoutExceptionTimes > MAX_TIMEOUT_LIMIT_PER_MINUTE) {
					PrxLockObject plo = new PrxLockObject();
					plo.prxName = name;
					plo.lockReason = TIME_OUT;
					plo.startLockTime = now;
					prxLockHash.put(name, plo);

					peo.clean();
					System.out.println("lock prx pool:" + plo.toString());
				}
			}

		} else if (e instanceof TafNotSendException
				|| e instanceof TafException
				|| e instanceof TafProxyException
				|| e instanceof TafProxyConfigException
				|| e instanceof TafProxyOverloadException
				|| e instanceof TafServerNoFuncException
				|| e instanceof TafServerDecodeException
				|| e instanceof TafServerQueueTimeoutException
				|| e instanceof TafServerUnknownException) {

			synchronized (peo) {
				long now = System.currentTimeMillis();
				// Same windowing as for timeouts, but on the shared general-error counter.
				if (now - peo.lastExceptionReportTime > EXCPETION_INTERVAL_TIMEOUT) {
					peo.reportExceptionTimes = 1;
					peo.lastExceptionReportTime = now;
				} else {
					peo.reportExceptionTimes++;
				}

				if (peo.reportExceptionTimes > MAX_OTHER_EXCPTION_LIMIT_PER_MINUTE) {
					PrxLockObject plo = new PrxLockObject();
					plo.prxName = name;
					plo.lockReason = OTHER_EXPTION;
					plo.startLockTime = now;
					prxLockHash.put(name, plo);

					peo.clean();
					System.out.println("lock prx pool:" + plo.toString());
				}
			}

		} else if (e instanceof TafServerNoServantException
				|| e instanceof TafProxyNoConnException) {
			synchronized (peo) {
				long now = System.currentTimeMillis();
				if (now - peo.lastExceptionReportTime > EXCPETION_INTERVAL_TIMEOUT) {
					peo.reportExceptionTimes = 1;
					peo.lastExceptionReportTime = now;
				} else {
					peo.reportExceptionTimes++;
				}

				if (peo.reportExceptionTimes > MAX_NO_CONNECTION_EXCPTION_LIMIT_PER_MINUTE) {
					// The next getObjectPrx for this name runs init again, which reuses the
					// Communicator already cached for its ref.
					cache.remove(name); // remove the bad proxy

					peo.clean();
				}
			}
		} else {
			e.printStackTrace();
		}
	}

	/**
	 * Records why and since when a name is blocked; getObjectPrx reads only startLockTime.
	 */
	static final class PrxLockObject {
		String prxName = "";
		String lockReason = "";
		long startLockTime = 0;

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("prxName").append(":").append(prxName).append("lockReason")
					.append(":").append(lockReason).append("startLockTime")
					.append(":").append(startLockTime);
			return sb.toString();
		}

	}

	/**
	 * Counters for one name, mutated only inside synchronized blocks on this object in
	 * reportException.
	 */
	static final class PrxExceptionObject {
		String prxName = "";
		int reportExceptionTimes = 0;
		int timoutExceptionTimes = 0;
		long lastTimeOutExceptionTime = 0;
		long lastExceptionReportTime = 0;

		/**
		 * Zeroing the window starts also makes the next report open a fresh window, since now
		 * minus 0 exceeds 60 s.
		 */
		public void clean() {
			reportExceptionTimes = 0;
			timoutExceptionTimes = 0;
			lastTimeOutExceptionTime = 0;
			lastExceptionReportTime = 0;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("prxName").append(":").append(prxName)
					.append("reportExceptionTimes").append(":")
					.append(reportExceptionTimes).append("timoutExceptionTimes")
					.append(":").append(timoutExceptionTimes)
					.append("lastTimeOutExceptionTime").append(":")
					.append(lastTimeOutExceptionTime)
					.append("lastExceptionReportTime").append(":")
					.append(lastExceptionReportTime);
			return sb.toString();
		}
	}

	/**
	 * Fixed array of raw stubs plus lazily built proxy wrappers; both are picked uniformly at
	 * random through one shared Random.
	 */
	static final class PrxPool<T> {

		private final T[] prxs;
		private final T[] proxyPrxs;
		private final int n;
		private final Random r = new Random();
		private final Object initProxyLock = new Object();
		private volatile boolean proxyInit = false;

		public PrxPool(T[] prxs) {
			this.prxs = prxs;
			this.n = prxs.length;
			// Same length as prxs; slots are filled by getProxyPrx.
			this.proxyPrxs = (T[]) new Object[n];
		}

		/**
		 * Requires at least one stub, since nextInt(0) throws.
		 */
		public T getPrx() throws InterruptedException {
			return prxs[r.nextInt(n)];
		}

		/**
		 * Builds all wrappers once under initProxyLock with a volatile flag; if building throws,
		 * proxyInit stays false and the next call starts again from index 0. Each wrapper
		 * implements only the interfaces the stub's class itself declares, as getInterfaces
		 * excludes those of superclasses.
		 */
		@SuppressWarnings("unchecked")
		public T getProxyPrx(String prxName, Logger log)
				throws InterruptedException {
			if(!proxyInit){
				synchronized(initProxyLock){
					if(!proxyInit){
						System.out.println("init "+prxName+" pool start.... ");
						int i = 0;
						try {
							for (; i < n; i++) {
								T prx = prxs[i];
								prx = (T)java.lang.reflect.Proxy.newProxyInstance
								(prx.getClass().getClassLoader(),
								prx.getClass().getInterfaces(),
								new PrxHandler<T>(prx, prxName, log));
								proxyPrxs[i] = prx;
							}
							proxyInit = true;
						} catch (Exception e) {
							System.out.println("init "+prxName+" pool fail.... ");
							e.printStackTrace();
						}
						System.out.println("init "+prxName+" pool end.... ");
					}
				}
			}
			// 有一个没有初始化成功时，这里可能返回null
			return proxyPrxs[r.nextInt(n)];
		}

		public int size() {
			return prxs.length;
		}
	}

	/**
	 * Forwards each call to the wrapped stub through reflection and rethrows the stub's own
	 * exception after reporting it under prxName. With a logger it writes one tab-separated line:
	 * name, method, result (0 success, 1 failure), elapsed ms and reason.
	 */
	static final class PrxHandler<T> implements InvocationHandler {

		private Logger logger = null;
		private T prx;
		private String prxName = null;

		/**
		 * Leaves prxName and logger null, so calls are not logged.
		 */
		public PrxHandler(T prx) {
			this.prx = prx;
		}

		public PrxHandler(T prx, String prxName, Logger logger) {
			this.prx = prx;
			this.prxName = prxName;
			this.logger = logger;
		}

		public Object invoke(Object proxy, java.lang.reflect.Method method,
				Object[] args) throws Throwable {
			long start = System.currentTimeMillis();
			int result = 1;
			Object ret = null;
			String exceptionReason = "SUCCESS";
			try {
				ret = method.invoke(prx, args);
				result = 0;
				return ret;
			} catch (java.lang.reflect.InvocationTargetException e) {
				e.printStackTrace();
				ObjectPrxFactory.reportException(prxName, e.getCause());
				exceptionReason = "InvocationTargetException:"
						+ (e.getCause() != null ? (e.getCause().getClass() != null ? e
								.getCause().getClass().getName()
								: "")
								: "");
				throw e.getCause();
			} catch (Exception e) {
				e.printStackTrace();
				exceptionReason = "Exception:" + e.getMessage();
				throw e.getCause();
			} finally {
				if (logger != null) {
					long curTime = System.currentTimeMillis();
					StringBuilder sb = new StringBuilder();
					sb.append(prxName).append("\t");
					sb.append(method.getName()).append("\t");
					sb.append(result).append("\t");
					sb.append(curTime - start).append("\t");
					sb.append(exceptionReason).append("\t");
					logger.info(sb.toString());
				}
			}
		}
	}

	/**
	 * Empty input or output strings are written as "void". A name such as "Svc.call" splits into
	 * two parts and also goes to iceInvokeLogger, while "a.b.c" splits into three and does not.
	 */
	public final static void log(String functionName, String inputPara,
			String result, String outPara, String costTime, Logger logger) {

		if (inputPara.length() <= 0) {
			inputPara = "void";
		}

		if (outPara.length() <= 0) {
			outPara = "void";
		}

		logger.info(functionName + "\t" + inputPara + "\t" + result + "\t"
				+ outPara + "\t" + costTime);

		String[] prxAndFunction = functionName.split("\\.");
		if (prxAndFunction.length == 2) {
			iceInvokeLogger.info(prxAndFunction[0] + "\t" + prxAndFunction[1]
					+ "\t" + result + "\t" + costTime + "\t" + inputPara);
		}
	}
	
	/**
	 * After this, the next call for every name rebuilds both its pool and its ref's Communicator;
	 * existing stubs held by callers keep working off the dropped objects.
	 */
	public static void clearCache()
	{
		System.out.println("------clear-----");
		if(cache != null){
			cache.clear();
		}
		if(prxLockHash != null){
			prxLockHash.clear();
		}
		if(prxExceptionHash != null){
			prxExceptionHash.clear();
		}
		if(communicatorMap != null){
			communicatorMap.clear();
		}
		if(commLockMap != null){
			commLockMap.clear();
		}

	}
}
