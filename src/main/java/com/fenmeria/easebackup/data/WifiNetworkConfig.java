package com.fenmeria.easebackup.data;

import android.net.wifi.WifiConfiguration;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One network block of a wpa_supplicant configuration file: its key=value lines as read, values
 * kept verbatim (a quoted ssid keeps its quotes). Backups store it as a Network element with one
 * attribute per key.
 */
public class WifiNetworkConfig {

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	WifiNetworkConfig() {
	}

	public WifiNetworkConfig(Element element) {
		Iterator<Attribute> iter = element.attributeIterator();
		while (iter.hasNext()) {
			Attribute attribute = iter.next();
			properties.put(attribute.getName(), attribute.getValue());
		}
	}

	void put(String key, String value) {
		properties.put(key, value);
	}

	public Element toElement() {
		Element element = DocumentHelper.createElement("Network");
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			element.addAttribute(entry.getKey(), entry.getValue());
		}
		return element;
	}

	/**
	 * The network for WifiManager.addNetwork. ssid, psk and the WEP keys use the same notation in
	 * wpa_supplicant and WifiConfiguration (quoted text, or hex), so they are passed on as they
	 * are. Without key_mgmt, a network with a psk is WPA-PSK and one without is open.
	 */
	public WifiConfiguration toWifiConfiguration() {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = properties.get("ssid");
		config.preSharedKey = properties.get("psk");
		String keyMgmt = properties.get("key_mgmt");
		if (keyMgmt == null) {
			keyMgmt = config.preSharedKey != null ? "WPA-PSK" : "NONE";
		}
		for (String name : keyMgmt.trim().split("\\s+")) {
			if (name.equals("WPA-PSK")) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			} else if (name.equals("WPA-EAP")) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			} else if (name.equals("IEEE8021X")) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			} else if (name.equals("NONE")) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
		}
		for (int i = 0; i < config.wepKeys.length; i++) {
			config.wepKeys[i] = properties.get("wep_key" + i);
		}
		if (properties.containsKey("wep_tx_keyidx")) {
			config.wepTxKeyIndex = Integer.parseInt(properties.get("wep_tx_keyidx"));
		}
		if (properties.containsKey("priority")) {
			config.priority = Integer.parseInt(properties.get("priority"));
		}
		config.hiddenSSID = "1".equals(properties.get("scan_ssid"));
		return config;
	}
}
