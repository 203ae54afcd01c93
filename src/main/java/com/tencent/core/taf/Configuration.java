package com.tencent.core.taf;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 读取taf配置文件
 */
public class Configuration {
	private static final Logger log = Logger.getLogger(Configuration.class);
	private static final String xml = "taf.xml";

	/**
	 * Properties of the element under the root whose name attribute is name, a communicator's
	 * config or a proxy: each child element's text becomes a property. The file is read on every
	 * call, so a pool built after clearCache sees the current settings. Null for an unknown name or
	 * a missing file.
	 */
	public static Properties getConfig(String name){
		try {
			InputStream res = Thread.currentThread().getContextClassLoader().getResourceAsStream(xml);
			if (res != null) {
				InputStream in = new BufferedInputStream(res);
				Document doc = null;
				try {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				} finally {
					in.close();
				}
				NodeList all = doc.getDocumentElement().getChildNodes();
				for (int i=0; i<all.getLength(); ++i){
					Node node = all.item(i);
					if (node instanceof Element && ((Element)node).getAttribute("name").equals(name)){
						Properties props = new Properties();
						NodeList nodeList = node.getChildNodes();
						for (int j=0; j<nodeList.getLength(); ++j){
							if (nodeList.item(j) instanceof Element){
								Element e = (Element)nodeList.item(j);
								props.setProperty(e.getTagName(), e.getTextContent().trim());
							}
						}
						return props;
					}
				}
			}
		}catch (Exception e) {
			log.error("", e);
		}
		return null;
	}
}
