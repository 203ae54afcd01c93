/*
 * Finds a local IP address whose text form fully matches a regular expression. It walks every
 * network interface and each of its addresses, and returns the first match as a string or an
 * InetAddress, or null when nothing matches or the walk fails. The String overloads compile the
 * pattern and delegate to the Pattern overloads. processURL is a separate helper that sends one
 * HTTP request and collects the reply as text. main prints both lookups for a pattern given on the
 * command line.
 */
package com.tencent.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 获取服务器网络接口地址的帮助类
 */
public final class NetworkInterfaceEx {

    private static Logger logger = Logger.getLogger(NetworkInterfaceEx.class);

    /**
     * 获取第一块与pattern符合的本机地址
     *
     * @param pattern (regexp)若要返回10.23.23.23,则pattern为10.*，若分段还可以写成10\.23\..*
     *                或写成10\.23\.23\.23
     * @return 符合正则表达式中的第一个地址
     */
    public static String getLocalAddressStr(String pattern) {
        // The pattern is compiled again on every call; callers that look up addresses often can
        // pass a precompiled Pattern to the overload below.
        return getLocalAddressStr(Pattern.compile(pattern));
    }

    public static InetAddress getLocalAddressInet(String pattern) {

        return getLocalAddressInet(Pattern.compile(pattern));
    }

    /**
     * @param pattern (regexp)若要返回10.23.23.23,则pattern为10.*
     *                若为编译好的pattern类,则可以对效率明显提高
     * @return 符合正则表达式中的第一个地址
     */
    public static String getLocalAddressStr(Pattern pattern) {
        try {
            // Interfaces and their addresses are visited in the order the platform lists them, so
            // when several addresses match, the first one found wins; IPv6 text forms are tested
            // as well.
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
                NetworkInterface ni = e.nextElement();
                for (Enumeration<InetAddress> en = ni.getInetAddresses(); en.hasMoreElements(); ) {
                    InetAddress addr = en.nextElement();
                    String ip = addr.getHostAddress();
                    Matcher m = pattern.matcher(ip);
                    if (m.matches()) {
                        return ip;
                    }
                }
            }

            // Returns null when no address matches; null is also returned after any exception,
            // which is printed.
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param pattern (regexp)若要返回10.23.23.23,则pattern为10.*
     *                若为编译好的pattern类,则可以对效率明显提高
     * @return 符合正则表达式中的第一个地址
     */
    public static InetAddress getLocalAddressInet(Pattern pattern) {
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
                NetworkInterface ni = e.nextElement();
                for (Enumeration<InetAddress> en = ni.getInetAddresses(); en.hasMoreElements(); ) {
                    InetAddress addr = en.nextElement();
                    String ip = addr.getHostAddress();
                    Matcher m = pattern.matcher(ip);
                    if (m.matches()) {
                        // Returns the InetAddress itself rather than its text, tested with the
                        // same full-match rule as the String version.
                        return addr;
                    }
                }
            }

            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the response body decoded with the charset named by code; the lines are joined with
     * their line breaks dropped.
     */
    private static String processURL(String remoteUrl, String data, String requestMethod, String code) {
        String recv = "";
        try {
            HttpURLConnection uc = null;
            //setting params
            URL url = new URL(remoteUrl);
            uc = (HttpURLConnection) url.openConnection();
            uc.setRequestMethod(requestMethod);
            int contentLen = (data != null) ? data.length() : 0;
            // Only a POST with non-empty data writes a body, encoded with the platform default
            // charset. Every other method connects explicitly, and a POST without data connects
            // when the input stream is opened.
            if ("POST".equals(requestMethod)) {
                if (contentLen > 0) {
                    uc.setDoOutput(true);
                    OutputStream os = uc.getOutputStream();
                    os.write(data.getBytes());
                    os.flush();
                }
            } else
                uc.connect();

            InputStream ins = uc.getInputStream();
            BufferedReader breader = new BufferedReader(new InputStreamReader(ins, code));
            String tmp = "";
            while ((tmp = breader.readLine()) != null)
                recv += tmp;
            logger.debug("recv from :" + remoteUrl + "\n:" + recv);
            breader.close();
            ins.close();
        }
        catch (Exception e) {
            // On any failure, the error is logged and the text read so far is returned, or "" if
            // nothing arrived.
            logger.error("error in process:", e);
        }
        return recv;
    }

    public static void main(String[] args) {

        // This default is used unless exactly one argument is given; both lookups then print the
        // same address if one matches.
        String pattern = "10.*";
        if (args.length == 1) {
            pattern = args[0];
        }
        System.out.println("LocalAddress:" + NetworkInterfaceEx.getLocalAddressStr(pattern));
        InetAddress inet = NetworkInterfaceEx.getLocalAddressInet(pattern);
        System.out.println("LocalAddress:" + (inet == null ? null : inet.getHostAddress()));

    }


}
