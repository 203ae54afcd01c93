/*
 * Reads the servlet's init parameters once at startup to configure Configuration. confName sets
 * the parameter name Configuration loads from, and isUseConfigCenter switches it to the config
 * center. When that flag is true, it also registers Configuration.init and
 * ObjectPrxFactory.clearCache as reload hooks under the first two dot-separated parts of that
 * name.
 */
package com.tencent.core.ice;

import com.tencent.config.client.ConfManager;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/*
 * servlet : com.tencent.core.ice.Configuration
 * @see Configuration
 */

public class ConfigServlet extends HttpServlet {

	private static final Logger log = Logger.getLogger(Configuration.class);
	public static final String CONF_NAME = "confName";
	public static final String IS_CONF_TAG = "isUseConfigCenter";
	
	@SuppressWarnings("unchecked")
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String name, value;
		try{
			for(Enumeration paramNames = config.getInitParameterNames(); paramNames.hasMoreElements();){
				name = (String)paramNames.nextElement();
				value = config.getInitParameter(name);
				log.debug("ConfigServlet: name=" + name + ", value=" + value);
				if(name != null) {
					if(name.equals(CONF_NAME)) {
						if(value != null) {
							Configuration.setConfName(value);
						}
					}else if(name.equals(IS_CONF_TAG)) {
						boolean tag = false;
						
						if(value != null) {
							try {
								// parseBoolean yields true only for "true" in any letter case, so
								// "yes" or "1" leaves the flag false.
								tag = Boolean.parseBoolean(value);
							}catch (Exception e) {
								log.error("exception in ConfigServlet", e);
							}
						}
						Configuration.setConfigCenter(tag);
						if(tag) {
							// add one time
							String confName = Configuration.getConfName();
							log.debug("ConfigServlet:confName=" + confName);
							if(confName != null) {
								String[] confs = confName.split("\\.");
								if(confs.length >= 2) {
									ConfManager cm = ConfManager.getInstance();
									if(cm != null) {
										cm.addReInitMethod(confs[0], confs[1], "com.tencent.core.ice.Configuration", "init");
										cm.addReInitMethod(confs[0], confs[1], "com.tencent.core.ice.ObjectPrxFactory", "clearCache");
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			log.error("", e);
		}
	}
}
