/*
 * Stand-in for the thessian client factory: the served Caucho Hessian client does the work. A
 * refused connection comes back as a HessianRuntimeException whose message holds
 * java.net.ConnectException, which InvokeHessianFactory's failover looks for.
 */
package com.qq.thessian.client;

public class HessianProxyFactory extends com.caucho.hessian.client.HessianProxyFactory {
}
