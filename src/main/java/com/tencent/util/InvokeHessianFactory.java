/*
 * Builds one Hessian proxy per server URL for a service interface and hands them out either behind
 * a single dynamic proxy that spreads calls across the healthy servers or as a random raw proxy.
 * initProxy runs init once per interface name through a FutureTask kept in cache. init stores a
 * ProxyPool in poolCache and wraps it in a PooledHandler. When a call hits a connection error,
 * PooledHandler calls setLockObject, which moves that proxy to the pool's invalid list and
 * schedules a ClearTimer to move it back after TIME_OUT.
 */
package com.tencent.util;

import com.qq.thessian.client.HessianProxyFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 目标是为了能在全局唯一调用到一个构造起来比较耗时的代理类
 * Generic Object Factory.<br/>
 * <p/>
 * This factory creates and manages objects, once it has an factory Object<br/>
 * the getter will return the same Object consistently.<br/>
 * This is a full singleton Object.<br/>
 * <p/>
 */
public class InvokeHessianFactory<T> {

    /**
     * Maps an interface name to the future that holds its dispatching proxy; putIfAbsent in
     * initProxy means only the first registration for a name is ever built.
     */
    private static ConcurrentHashMap<String, Future<? extends Object>> cache = new ConcurrentHashMap<String, Future<? extends Object>>();
    /**
     * Maps an interface name to its ProxyPool. init writes it before creating the dynamic proxy,
     * so raw lookups work even when useProxy is false.
     */
    private static ConcurrentHashMap<String, ProxyPool> poolCache = new ConcurrentHashMap<String, ProxyPool>();
    private static InvokeHessianFactory instance = new InvokeHessianFactory();
    /**
     * 60 * 1000 = 60000 ms is how long a locked proxy waits before it returns to the valid list.
     */
    private static int TIME_OUT = 60 * 1000; //1分钟时间对象
    /**
     * Because this timer is a daemon, pending ClearTimer tasks never keep the JVM alive; a single
     * background thread runs all of them in turn.
     */
    private final Timer timer = new Timer("InvokeObjectFactoryTimer", true);

    public static InvokeHessianFactory getInstance() {
        return instance;
    }

    /**
     * Returns null when the URL list is empty, when useProxy is false or when proxy creation
     * throws. That null becomes the future's value, so getProxy later receives it.
     */
    private T init(final String[] serverUrls, final Class clazz, final int readTimeout, final Logger log, final boolean useProxy) {

        try {

            System.out.println("private init start....");
            HessianProxyFactory factory = new HessianProxyFactory();
            factory.setReadTimeout(readTimeout);
            //针对唯一块接口的存在多IP列表的连接
            if (serverUrls != null && serverUrls.length > 0) {
                Object[] prxs = new Object[serverUrls.length];
                for (int i = 0; i < serverUrls.length; i++) {
                    prxs[i] = factory.create(clazz, serverUrls[i]);
                }
                ProxyPool pool = new ProxyPool(prxs, clazz.getName(), log);
                poolCache.put(clazz.getName(), pool);
                if (!useProxy) {
                    return null;
                }
                // The dynamic proxy implements every interface of the first Hessian proxy and
                // sends each call to PooledHandler, which picks the server.
                return (T) Proxy.newProxyInstance(prxs[0].getClass().getClassLoader(), prxs[0].getClass().getInterfaces(),
                        new PooledHandler(pool, log));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * 初始化hessian代理工厂
     * WARNING: 该方法只能初始化一次，且不可更改。请勿在其他地方调用此方法。
     *
     * @param clazz
     */
    public void initProxy(final String[] serverUrls, final Class clazz, final int readTimeout, final Logger log, final boolean useProxy) {
        try {

            System.out.println("public init start....");
            System.out.println("init " + clazz + " |urls:" + Arrays.toString(serverUrls));
            Callable<T> eval = new Callable<T>() {
                public T call() throws InterruptedException {
                    try {
                        return (T) InvokeHessianFactory.getInstance().init(serverUrls, clazz, readTimeout, log, useProxy);

                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }

                }
            };

            FutureTask<T> ft = new FutureTask<T>(eval);
            // ft.run() executes init synchronously on the calling thread. A later call for the
            // same name finds the entry, skips building and returns at once, even if its URLs
            // differ.
            if (cache.putIfAbsent(clazz.getName(), ft) == null) {
                ft.run();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    //设置为私有
    private InvokeHessianFactory() {
    }

    public Object getProxy(Class clazz) {
        return getProxy(clazz, true);//默认为均衡策略

    }

    /**
     * 获取一个远程调用的代理对象
     *
     * @param clazz    详细到具体interface，否则不能通过hessian连接
     * @param useProxy 是否使用静态代理，默认使用，否则自动从连接池中分离一个随机对象代理
     * @return 返回一个代理或者是一个非代理对象，如果是非代理，则必须做必要的状态检测
     */
    public T getProxy(Class clazz, boolean useProxy) {
        try {
            if (useProxy) {
                Future<T> f = (Future<T>) cache.get(clazz.getName());
                // The one-second wait limits how long a caller blocks while another thread is
                // still running init. For a name that was never registered, f is null; the
                // resulting NullPointerException is caught below and the method returns null.
                return f.get(1000, TimeUnit.MILLISECONDS); //设置超时的过程专门检测异常捕获，以免导致成为因为超时等原因导致的队列拥堵
            } else {
                // This picks from the full array, so a proxy that is currently locked as invalid
                // can still be returned.
                return (T) poolCache.get(clazz.getName()).getRandomNoProxy();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 如果调用对象出现问题，应该将该proxy锁上，这样存在反复拿到问题对象而不释放的过程
     * 通过poolCache将该对象清除掉
     *
     * @param key
     * @param proxy
     */
    protected void setLockObject(String key, Object proxy) {
        System.out.println("set " + key + " " + proxy + " invalid.");
        if (poolCache.get(key) != null) {//该判定是为了使用的是非缓存的获取对象故，否则不会进入用poolCache
            poolCache.get(key).setInvalidProxy(proxy);
            // Each lock schedules its own unlock, 60 seconds later.
            timer.schedule(new ClearTimer(key, proxy), TIME_OUT);//1分钟后恢复
        }
    }

    /**
     * 该设置通过定时器进行恢复状态为可用
     *
     * @param key
     * @param proxy
     */
    protected void setUnlockObject(String key, Object proxy) {

        if (poolCache.get(key) != null) {
            poolCache.get(key).setValidProxy(proxy);
        }
    }

    private static class ClearTimer extends TimerTask {

        private final String className;
        private final Object proxy;

        public ClearTimer(String key, Object value) {
            this.className = key;
            this.proxy = value;
        }

        public void run() {
            System.out.println("set " + proxy + " valid again.");
            InvokeHessianFactory.getInstance().setUnlockObject(this.className, this.proxy);
        }
    }

    /**
     * 池化的策略要求简单高效，因此采用外部控制轮训，判定state(使用)状态的方式
     */
    final static class ProxyPool {

        /**
         * validList and invalidList split the proxies by connection health, while proxys keeps the
         * original order and is never changed after construction.
         */
        private CopyOnWriteArrayList<Object> validList = new CopyOnWriteArrayList<Object>();
        private CopyOnWriteArrayList<Object> invalidList = new CopyOnWriteArrayList<Object>();
        private Object[] proxys = null;
        private String name = null;
        private int size = 0;
        private Random r = new Random();

        public ProxyPool(Object[] proxys, String name, Logger log) {
            this.proxys = proxys;
            this.size = proxys.length;
            this.name = name;
            // addAllAbsent drops any entry equal to one already present, so validList can start
            // out shorter than size.
            this.validList.addAllAbsent(Arrays.asList(proxys));
        }

        public Object getProxy() {
            int len = this.validList.size();
            if (len > 0) {
                // Makes a uniform random choice, or returns null when every proxy is locked.
                return this.validList.get(r.nextInt(len));//返回一个随机数目
            } else
                return null;
        }

        public Object getProxy(int i) {
            //如果validList.size() == 0 则会出现除零异常
            return this.validList.get(i % this.validList.size());
        }

        public Object getRandomNoProxy() {
            return this.proxys[r.nextInt(this.proxys.length)];
        }

        public void setInvalidProxy(Object proxy) {
            this.validList.remove(proxy);
            this.invalidList.add(proxy);
        }

        public void setValidProxy(Object proxy) {
            this.invalidList.remove(proxy);
            this.validList.add(proxy);
        }

        public void clearInvalidProxy() {
            // Moves every locked proxy back to the valid list at once, without waiting for the
            // timers.
            this.validList.addAll(this.invalidList);
            this.invalidList.clear();
        }

        public int getValidListSize() {
            return this.validList.size();
        }

        public int getPoolSize() {
            return this.size;
        }

        public String getName() {
            return this.name;
        }
    }

    final static class PooledHandler implements InvocationHandler {

        private Logger logger = null;
        private ProxyPool pool = null;
        private Random r = new Random();

        public PooledHandler(ProxyPool pool) {
            this.pool = pool;
        }

        public PooledHandler(ProxyPool pool, Logger logger) {
            this.pool = pool;
            this.logger = logger;
        }

        /**
         * Starts at a random valid proxy and tries proxies in turn until one answers; only a
         * failure whose cause message contains "java.net.ConnectException" moves on, and the
         * failed proxy is locked first. Example: with 3 valid proxies and pos 2, if index 2
         * refuses the connection it is locked, valid drops to 2, pos becomes 3, and 3 % 2 selects
         * index 1. If no proxy was valid, or all get locked, the loop ends and null is returned.
         * The finally block logs pool name, method, elapsed ms and outcome.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object object = null;
            // This value remains the logged outcome when the pool had no valid proxy to try.
            String exceptionReason = "NO_VALID_PROXY";
            long start = System.currentTimeMillis();
            try {
                int valid = this.pool.getValidListSize();
                if (valid > 0) {
                    int pos = r.nextInt(valid);//轮循开始之处
                    /**
                     * ：当由于正好一开始valid=2,则pos=1;然后第一次调用发现invoke教程出现异常如
                     *  java.net.ConnectException之后，直接setInvalid了poo.get（1）;所以当获取到的时候，validList的长度为1
                     *  但是其后推移下标只能是1，如果要成为0，则出现越限异常
                     */
                    while (valid > 0) {
                        Object prx = null;
                        try {
                            prx = this.pool.getProxy(pos);
                            object = method.invoke(prx, args);
                            exceptionReason = "SUCCESS";
                            return object;
                        }
                        //一般网络异常的网络连接失败异常
                        catch (InvocationTargetException ex) {
                            exceptionReason = "InvocationTargetException:" + ex.getCause();
                            // Connection failures are recognized only by this text in the cause's
                            // message; any other remote failure is rethrown without trying the
                            // remaining servers.
                            if (ex.getCause() != null && ex.getCause().getMessage() != null && ex.getCause().getMessage().indexOf("java.net.ConnectException") > -1) {
                                //将该参数放在锁定列表中，防止第二次出现
                                System.out.println(prx + " error.continue.......");
                                InvokeHessianFactory.getInstance().setLockObject(this.pool.getName(), prx);
                                // Re-reading the size after locking lets the loop end once every
                                // proxy has been locked, instead of retrying the same failed
                                // server.
                                valid = this.pool.getValidListSize();
                                pos++;
                            } else {
                                System.out.println("unkow exception:" + ex.getCause().getMessage());
                                throw ex;
                            }
                        }
                        //出现其它异常
                        catch (Exception ex) {
                            exceptionReason = "Exception:" + ex;
                            System.out.println("unkow exception" + ex.getMessage());
                            ex.printStackTrace();
                            throw ex;
                        }
                    }
                }
            }
            finally {
                if (logger != null) {
                    logger.info(this.pool.getName() + "\t" + method.getName() + "\t" + (System.currentTimeMillis() - start) + "\t" + exceptionReason);
                }
            }
            return object;
        }
    }

}
