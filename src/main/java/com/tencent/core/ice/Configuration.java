/*
 * Loads proxy settings from XML into a shared cache. Each proxy element whose ref names a config
 * element becomes a Configuration holding that config's flattened properties plus the proxy's own
 * child values. init() parses the classpath resource ice.xml with DOM, and init(String,String)
 * parses XML fetched from ConfManager under confName with dom4j, each through its own set of parse
 * overloads. getConfig serves from the cache and, on a miss, reloads from the source
 * isConfigCenter selects, so both setters affect only loads made after them.
 */
package com.tencent.core.ice;

import com.qq.jutil.string.StringUtil;
import com.qq.jutil.util.Pair;
import com.tencent.config.client.ConfManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 读取配置文件
 */
public class Configuration {
	private static final Logger log = Logger.getLogger(Configuration.class);
	private static final String xml = "ice.xml";

	/**
	 * Name of the ConfManager parameter holding the XML for init(String,String); ConfigServlet
	 * also splits it on dots to register reload hooks.
	 */
	private static String confName = "foo.ice.foo";
	/**
	 * 是否从配置中心获取
	 */
	private static boolean isConfigCenter = false;
	
	/**
	 * Maps each proxy name to its Configuration. Its entries are replaced, new ones first and then
	 * the stale ones removed, so a reader never finds it empty; this happens only when a parse
	 * yields at least one proxy, so an empty or failed reload keeps the old entries.
	 */
	private static final ConcurrentHashMap<String, Configuration> cache 
		= new ConcurrentHashMap<String, Configuration>();

	/**
	 * ice配置属性
	 */
	private Properties iceProperties;
	/**
	 * proxy配置属性
	 */
	private Properties proxyProperties;
	/**
	 * 在xml文件里的配置名称ref
	 */
	private String ref;
	
	/**
	 * A miss reparses the whole source before looking again, so a name absent from the
	 * configuration triggers a full reload on every call and still returns null.
	 */
	public static Configuration getConfig(String name){
		{
			if (cache.get(name) == null){
				if(isConfigCenter) {
					// Both arguments are ignored by that overload.
					init(null,null);
				}else{
					init();
				}
			}
			return cache.get(name);
		}
	}
	
	public static void init(){
		try {
			// If ice.xml is not visible to the context class loader, res is null and the cache
			// keeps its entries.
			InputStream res = Thread.currentThread().getContextClassLoader().getResourceAsStream(xml);
			if (res != null) {
				InputStream in = new BufferedInputStream(res);
				//use dom-based xml parse
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are disabled, so the parser does not
				// load other resources the document names.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = null;
				try {
					doc = builder.parse(in);
				} finally {
					in.close();
				}
				Element root = doc.getDocumentElement();
				// getElementsByTagName matches at any depth under the root, whereas the dom4j
				// loader takes only direct children of ice-proxys.
				NodeList allConfig = root.getElementsByTagName("config");
				NodeList allProxy = root.getElementsByTagName("proxy");

				HashMap<String, Properties> configMap = parseConfigs(allConfig);
				HashMap<String, Configuration> proxyMap = parseProxys(allProxy, configMap);
				
				if (proxyMap.size()>0){
					cache.putAll(proxyMap);
					cache.keySet().retainAll(proxyMap.keySet());
				}
			}
		}catch (Exception e) {
			log.error("", e);
		}
	}
	
	/**
	 * An empty parameter value leaves the cache unchanged. A root without an ice-proxys child
	 * makes realRoot null, and the resulting exception is logged with the cache untouched.
	 */
	public static void init(String product, String file){
		String inXML = null;
		try {
			inXML = ConfManager.getInstance().getStringPara(confName, "");
			if(inXML.length() > 0) {
				SAXReader reader = new SAXReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				org.dom4j.Document doc = reader.read(new StringReader(inXML));
				org.dom4j.Element root = doc.getRootElement();
				org.dom4j.Element realRoot = root.element("ice-proxys");
				List<org.dom4j.Element> config = realRoot.elements("config");
				List<org.dom4j.Element> proxy = realRoot.elements("proxy");

				HashMap<String, Properties> configMap = parseConfigs(config);
				HashMap<String, Configuration> proxyMap = parseProxys(proxy, configMap);
				
				if (proxyMap.size() > 0){
					cache.putAll(proxyMap);
					cache.keySet().retainAll(proxyMap.keySet());
				}
			}
		}catch (Exception e) {
			log.error("init()", e);
		}
		
	}
	
	/**
	 * Keeps a proxy only when name and ref are non-blank and ref matches a config name exactly,
	 * untrimmed; DOM returns an empty string for a missing attribute, which the blank check
	 * rejects. A repeated name replaces the earlier proxy, and proxies sharing a ref get the same
	 * ice Properties instance.
	 */
	private static HashMap<String, Configuration> parseProxys(NodeList allProxy, Map<String, Properties> allConfig) {
		HashMap<String, Configuration> map = new HashMap<String, Configuration>();
		
		if (allProxy==null || allProxy.getLength()<1 || allConfig==null || allConfig.size()<1){
			return map; // empty
		}
		
		for (int i=0; i<allProxy.getLength(); ++i){
			Element proxy = (Element)allProxy.item(i);
			String name = proxy.getAttribute("name");
			String ref = proxy.getAttribute("ref");
			if (name==null || ref==null || name.trim().length()<1 || ref.trim().length()<1 || !allConfig.containsKey(ref)){
				continue;
			}
			
			Properties props = new Properties();
			NodeList nodeList = proxy.getChildNodes();
			for (int j=0; j<nodeList.getLength(); ++j){
				Node node = nodeList.item(j);
				// Skips whitespace text and empty elements; getTextContent joins all text beneath
				// a child, so <timeout>3000</timeout> gives timeout=3000 and nested tags collapse
				// into one value.
				if (!node.hasChildNodes()){
					continue;
				}
				Element e = (Element) node;
				String k = e.getTagName();
				String v = e.getTextContent();
				if (k!=null && v!=null){
					props.setProperty(k.trim(), v.trim());
				}
			}
			Configuration c = new Configuration(allConfig.get(ref), props, ref);
			map.put(name, c);
		}
		return map;
	}
	
	// for dom4j
	private static HashMap<String, Configuration> parseProxys(List<org.dom4j.Element> allProxy, Map<String, Properties> allConfig) {
		HashMap<String, Configuration> map = new HashMap<String, Configuration>();
		
		if (allProxy==null || allProxy.size()<1 || allConfig==null || allConfig.size()<1){
			return map; // empty
		}
		
		for (int i=0; i<allProxy.size(); ++i){
			org.dom4j.Element proxy = allProxy.get(i);
			String name = proxy.attributeValue("name");
			String ref = proxy.attributeValue("ref");
			if (name==null || ref==null || name.trim().length()<1 || ref.trim().length()<1 || !allConfig.containsKey(ref)){
				continue;
			}
			
			Properties props = new Properties();
			List<org.dom4j.Element> nodeList = proxy.elements();
			for (int j=0; j<nodeList.size(); ++j){
				org.dom4j.Element node = nodeList.get(j);
				// Unlike the DOM overload, a child containing other elements is skipped instead of
				// being flattened.
				if (!node.isTextOnly()){
					continue;
				}
				String k = node.getName();
				String v = node.getText();
				if (k!=null && v!=null){
					props.setProperty(k.trim(), v.trim());
				}
			}
			Configuration c = new Configuration(allConfig.get(ref), props, ref);
			map.put(name, c);
		}
		return map;
	}
	
	/**
	 * A repeated config name replaces the earlier entry, and names are stored untrimmed, so refs
	 * must match them as written.
	 */
	private static HashMap<String, Properties> parseConfigs(NodeList allConfig) {
		HashMap<String, Properties> map = new HashMap<String, Properties>();
		
		if (allConfig==null || allConfig.getLength()<1){
			return map; // empty
		}
		
		for (int i=0; i<allConfig.getLength(); ++i){
			Element config = (Element)allConfig.item(i);
			String name = config.getAttribute("name");
			if (name==null || name.trim().length()<1){
				continue;
			}
			
			Properties props = new Properties();
			List<Pair<String, String>> lines = parseOneConfigProperties(config);
			for (Pair<String,String> p : lines){
				props.setProperty(p.first, p.second);
			}
			map.put(name, props);
		}
		return map;
		
	}
	
	// for dom4j
	private static HashMap<String, Properties> parseConfigs(List<org.dom4j.Element> allConfig) {
		HashMap<String, Properties> map = new HashMap<String, Properties>();
		
		if (allConfig==null || allConfig.size()<1){
			return map; // empty
		}
		
		for (int i=0; i<allConfig.size(); ++i){
			org.dom4j.Element config = allConfig.get(i);
			String name = config.attributeValue("name");
			if (name==null || name.trim().length()<1){
				continue;
			}
			
			Properties props = new Properties();
			List<Pair<String, String>> lines = parseOneConfigProperties(config);
			for (Pair<String,String> p : lines){
				props.setProperty(p.first, p.second);
			}
			map.put(name, props);
		}
		return map;
	}
	
	/**
	 * A text leaf yields a pair with a null key, and each enclosing element prefixes its tag on
	 * the way back up. For <Ice><Default><Locator>X</Locator></Default></Ice> this gives Locator,
	 * then Default.Locator, then Ice.Default.Locator=X; the config element's own tag is never
	 * added.
	 */
	private static List<Pair<String, String>> parseOneConfigProperties(Element config){
		LinkedList<Pair<String, String>> list = new LinkedList<Pair<String, String>>();
		NodeList nodeList = config.getChildNodes();
		for (int i=0; i<nodeList.getLength(); ++i){
			if (nodeList.item(i).hasChildNodes()){
				Element e = (Element)nodeList.item(i);
				String tag = e.getTagName();
				List<Pair<String,String>> sub = parseOneConfigProperties(e);
				for (int j=0; j<sub.size(); j++){
					Pair<String, String> p = sub.get(j);
					if (p.first==null){
						p.first = tag;
					} else {
						p.first = tag + "." + p.first;
					}
					list.add(p);
				}
			} else {
				String v = nodeList.item(i).getNodeValue();
				// Whitespace between elements is dropped, and empty elements add nothing because
				// an element's node value is null.
				if (v != null && v.trim().length() != 0) {
					list.add(new Pair<String, String>(null, v.trim()));
				}
			}
		}
		return list;
	}
	
	/**
	 * Produces the same dotted keys as the DOM overload but names leaves at their parent: a
	 * text-only Locator with text X gives (Locator,X), and callers prefix as before. An element
	 * mixing text and child elements contributes only its nested leaves.
	 */
	private static List<Pair<String, String>> parseOneConfigProperties(org.dom4j.Element config){
		LinkedList<Pair<String, String>> list = new LinkedList<Pair<String, String>>();
		List<org.dom4j.Element> nodeList = config.elements();
		for (int i=0; i<nodeList.size(); ++i){
			org.dom4j.Element e = nodeList.get(i);
			String tag = e.getName();
			List<Pair<String,String>> sub = parseOneConfigProperties(e);
			for (int j=0; j<sub.size(); j++){
				Pair<String, String> p = sub.get(j);
				if (p.first==null){
					p.first = tag;
				} else {
					p.first = tag + "." + p.first;
				}
				list.add(p);
			}
			if(nodeList.get(i).isTextOnly()){
				String v = nodeList.get(i).getText();
				if (v != null && v.trim().length() != 0) {
					list.add(new Pair<String, String>(nodeList.get(i).getName(), v.trim()));
				}
			}
		}
		return list;
	}
	
	/**
	 * Only the parsers create instances, and the Properties are stored as passed, so an ice
	 * Properties shared by several proxies stays shared.
	 */
	private Configuration(Properties ice, Properties proxy, String ref){
		iceProperties = ice;
		proxyProperties = proxy;
		this.ref = ref;
	}
	
	/**
	 * Returns the stored object itself; changing it affects every Configuration with the same ref
	 * until a reload replaces the cached entries.
	 */
	public Properties getIceProperties(){
		return iceProperties;
	}
	
	/**
	 * Looks only in the proxy's own properties, not in the ice properties from its config.
	 */
	public String getProperty(String key){
		return proxyProperties.getProperty(key);
	}
	
	public int getPropertyAsInt(String key){
		return StringUtil.convertInt(proxyProperties.getProperty(key), 0);
	}
	
	public String getRef(){
		return ref;
	}

	public static String getConfName() {
		return confName;
	}

	public static void setConfName(String confName) {
		Configuration.confName = confName;
	}

	public static boolean isConfigCenter() {
		return isConfigCenter;
	}

	public static void setConfigCenter(boolean isConfigCenter) {
		Configuration.isConfigCenter = isConfigCenter;
	}
}
